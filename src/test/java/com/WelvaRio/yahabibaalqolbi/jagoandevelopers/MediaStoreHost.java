/*
 * A ContentProvider that keeps inserted media rows in a map keyed by row Uri, and serves each
 * row's bytes from a cache file named after the Uri's last segment. insert hands out ids from a
 * counter, getType reads the stored MIME type, openFile opens the matching cache file, and delete
 * drops the row. query and update do nothing.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/** The system's media store, which Robolectric leaves out: rows in memory, their files in the cache folder. */
public class MediaStoreHost extends ContentProvider
{
    /**
     * Package-visible so tests can inspect inserted rows. Each value is a copy of the caller's
     * ContentValues, so later changes by the caller do not show here.
     */
    final Map<Uri, ContentValues> rows = new HashMap<>();
    /**
     * Ids start at 1 and only grow. Deleting a row never frees its id, so a new row never reuses
     * an older row's Uri or cache file.
     */
    private int lastId;

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        Uri row = ContentUris.withAppendedId(uri, ++lastId);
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
        // A row Uri ending in 7 maps to cacheDir/media-7. insert does not create this file, so
        // opening it for reading throws FileNotFoundException until something writes it.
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
