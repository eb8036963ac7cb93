package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private AndroidHost host;
    private MediaStoreHost media;

    @Before
    public void setUp()
    {
        host = new AndroidHost();
        media = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void probe() throws Exception
    {
        grant(true, true);
        Activity activity = open(Audio291503.class);
        choose(activity, 0, 1);
        host.run(1000);
        System.out.println("DEFAULT " + RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        System.out.println("ROWS " + media.rows);
    }

    private void grant(boolean storage, boolean settings)
    {
        if (storage)
        {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        shadowOf((AppOpsManager) host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), settings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    private <T extends Activity> T open(Class<T> type)
    {
        T activity = Robolectric.buildActivity(type).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < 50 && list.getChildCount() == 0; i++)
        {
            host.run(100);
        }
        return activity;
    }

    /** The context menu of a row, as a long press builds it. */
    private static ContextMenuBuilder menu(Activity activity, int row)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private void choose(Activity activity, int row, int group)
    {
        ContextMenuBuilder menu = menu(activity, row);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        host.run(300);
    }

    /** The system's media store, which Robolectric leaves out: rows in memory, their files in the cache folder. */
    public static class MediaStoreHost extends ContentProvider
    {
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, new ContentValues(values));
            return row;
        }

        @Override
        public String getType(Uri uri)
        {
            ContentValues row = rows.get(uri);
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        File file(Uri uri)
        {
            return new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return rows.remove(uri) != null ? 1 : 0;
        }
    }
}
