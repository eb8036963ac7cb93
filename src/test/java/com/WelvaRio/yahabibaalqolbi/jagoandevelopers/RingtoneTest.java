/*
 * Robolectric tests of setting a list track as ringtone, notification or alarm sound from a row's
 * context menu on the Audio291503 and Audio291522 screens. AndroidHost supplies the application, a
 * loop runner and a MediaStoreHost whose rows map inserted sound URIs to their column values. Each
 * test sets the permissions through grant(), opens a screen and picks a menu group through
 * choose(). It then waits in awaitDefault() until the system default of a sound type points at a
 * stored row, and compares that row's file with the bundled asset. Tests that need the local
 * server stop it in finally. The tall h800dp screen lets the list lay out every row the tests
 * index by position.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class RingtoneTest
{
    /**
     * host gives the application and the loop helpers; media is its store of inserted sound rows,
     * kept in a field because most tests read it.
     */
    private AndroidHost host;
    private MediaStoreHost media;

    @Before
    public void setUp()
    {
        // A new host per test gives each test an empty media store.
        host = new AndroidHost();
        media = host.media;
    }

    @Test
    public void bothGrantsMakeTheAssetTrackTheDefaultOfEachType() throws IOException
    {
        grant(true, true);
        Activity activity = open(Audio291503.class);
        // The three arrays are indexed by group - 1: menu group 1 pairs with TYPE_RINGTONE,
        // is_ringtone and Ringtones/, group 2 with the notification values and group 3 with the
        // alarm values.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        String[] folders = {"Ringtones/", "Notifications/", "Alarms/"};
        for (int group = 1; group <= 3; group++)
        {
            // Row 0 of Audio291503 is the asset track1.mp3, so each pass inserts one row, and
            // after three passes the store holds exactly three.
            choose(activity, 0, group);
            Uri sound = awaitDefault(types[group - 1]);
            ContentValues row = media.rows.get(sound);
            assertTrue(row.getAsBoolean(flags[group - 1]));
            assertEquals(folders[group - 1], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertCopied("Audio291503/track1.mp3", sound);
        }
        assertEquals(3, media.rows.size());
    }

    /** Leaving the settings screen without the grant drops the job; with it, returning finishes it. */
    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSettingsScreenOnEachScreen() throws Exception
    {
        // The server is needed because Audio291522 loads its list from it.
        AndroidHost.startServer();
        try
        {
            grant(true, false);
            for (Activity activity : new Activity[] {open(Audio291503.class), open(Audio291522.class)})
            {
                // Each screen makes the request twice: first the settings screen comes back
                // without the grant and nothing is stored, then it comes back with the grant and
                // the held job finishes.
                for (boolean granted : new boolean[] {false, true})
                {
                    choose(activity, activity instanceof Audio291503 ? 0 : 2, 2); // the asset track; Audio291522 lists 2 episodes first
                    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                    assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage().toString());
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    // The short loop run lets the positive button's work start the settings
                    // activity before it is read back.
                    host.run(50);
                    ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
                    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
                    assertEquals("package:" + activity.getPackageName(), screen.intent.getDataString());
                    // 50 is the request code the screen uses for the settings request, and the
                    // result below is delivered under that code.
                    assertEquals(50, screen.requestCode);
                    grant(true, granted);
                    // RESULT_OK is sent in both passes, so only the app-op mode set just before
                    // decides whether the job goes on.
                    shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
                    host.run(300);
                    // In the denied pass the store must still be empty; in the granted pass the
                    // check is always 0 == 0, and the inserted row is checked after the loop
                    // instead.
                    assertEquals(0, granted ? 0 : media.rows.size());
                }
                // Only the granted pass stored a notification sound. Clearing the rows and
                // withdrawing the settings grant resets the store for the next screen.
                assertCopied(activity.getClass().getSimpleName() + "/track1.mp3", awaitDefault(RingtoneManager.TYPE_NOTIFICATION));
                media.rows.clear();
                grant(true, false);
            }
        }
        finally
        {
            AndroidHost.stopServer();
        }
    }

    @Test
    public void liveStreamIsRefusedWithItsToast()
    {
        grant(true, true);
        Activity activity = open(Audio291503.class);
        // Row 3 of Audio291503 is the live stream and group 3 is its alarm item; the refusal shows
        // only as a toast, with no row inserted.
        choose(activity, 3, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void noPhoneRadioOffersNoRingtoneItem() throws Exception
    {
        AndroidHost.startServer();
        try
        {
            // PHONE_TYPE_NONE describes a device without a phone radio, so the ringtone item,
            // group 1, must be left out of both screens' menus.
            shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            for (Activity activity : new Activity[] {open(Audio291503.class), open(Audio291522.class)})
            {
                ContextMenuBuilder menu = menu(activity, 0);
                String groups = "";
                for (int i = 0; i < menu.size(); i++)
                {
                    // The group ids are joined as digits into one string, so a single assert
                    // checks both which items exist and their order.
                    groups += menu.getItem(i).getGroupId();
                }
                assertEquals("6234", groups); // track info, notification, alarm, share
            }
        }
        finally
        {
            AndroidHost.stopServer();
        }
    }

    /** The storage rationale dialog asks first; a denied request does nothing, a granted one sets the sound. */
    @Test
    public void storagePermissionIsAskedWithItsRationale() throws IOException
    {
        // Write settings is allowed but storage is not, so the storage request is the only step
        // between the pick and the insert.
        grant(false, true);
        // Reporting that a rationale should be shown makes the screen display its explanation
        // dialog before it asks.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // The first pass answers DENIED and the second GRANTED; only the second may insert a row,
        // and the final size check of 1 confirms this.
        for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED})
        {
            Activity activity = open(Audio291503.class); // the system answers one request per screen here
            // Row 1 of Audio291503 is track2.mp3 and group 3 is its alarm item, which matches the
            // asset compared at the end.
            choose(activity, 1, 3);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.file_save_permission_request), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run(50);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            // The answer goes straight to the activity under the request code it asked with,
            // because no system dialog is shown.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
            host.run(300);
        }
        assertCopied("Audio291503/track2.mp3", awaitDefault(RingtoneManager.TYPE_ALARM));
        assertEquals(1, media.rows.size());
    }

    /** A remote file is fetched from its URL; with the server down the job fails with ERROR and the default stays. */
    @Test
    public void remoteFileIsFetchedAndAFailedFetchReportsError() throws Exception
    {
        grant(true, true);
        Activity activity = open(Audio291503.class);
        AndroidHost.startServer();
        try
        {
            // Row 2 of Audio291503 is the remote file served by the local server; the comparison
            // with track1.mp3 shows that the server sends that asset's bytes.
            choose(activity, 2, 2);
            assertCopied("Audio291503/track1.mp3", awaitDefault(RingtoneManager.TYPE_NOTIFICATION));
        }
        finally
        {
            AndroidHost.stopServer();
        }
        // before is the notification default left by the successful fetch; the attempt made after
        // the server stopped must leave it unchanged.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        choose(activity, 2, 2);
        // The failure shows only as the ERROR broadcast, not in the store, so the test waits until
        // one is sent.
        host.waitFor(() -> errors() > 0);
        assertEquals(1, errors());
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Counts every broadcast sent so far in this test whose action is the service's ERROR action;
     * exactly one is expected for the single failed job.
     */
    private long errors()
    {
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(sent -> "com.example.musicplayer.SetRingtoneService.ERROR".equals(sent.getAction())).count();
    }

    private Uri awaitDefault(int type)
    {
        // The wait ends once the type's current default URI is a key of the store's rows; before
        // the job finishes, get returns null for an old or unset URI.
        host.waitFor(() -> media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(host.app, type)) != null);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The message names the URI and the rows, so a wait that timed out shows what was actually
        // stored.
        assertTrue("default " + sound + " in " + media.rows, media.rows.containsKey(sound));
        return sound;
    }

    /**
     * Compares the bundled asset's bytes with the file the store keeps for the sound URI, so a
     * partial or wrong copy fails the test.
     */
    private void assertCopied(String asset, Uri sound) throws IOException
    {
        try (InputStream in = host.app.getAssets().open(asset))
        {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(media.file(sound).toPath()));
        }
    }

    /**
     * storage true grants WRITE_EXTERNAL_STORAGE, while false leaves it as it was and never
     * withdraws it; settings sets the WRITE_SETTINGS app op to ALLOWED or to DEFAULT, and the
     * screen treats DEFAULT as no grant.
     */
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
        // Runs the loop in 100 ms steps, at most 50 times, until the list has a row; if the list
        // stays empty it still returns, and the later row lookups fail.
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

    /**
     * Selects every item of the given group on the row's menu, then runs the loop for 300 ms so
     * the jobs, dialogs and toasts it starts can appear; if the group is missing, nothing is
     * selected.
     */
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
}
