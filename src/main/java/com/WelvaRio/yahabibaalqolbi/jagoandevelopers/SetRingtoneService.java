/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, the asset folder and the ringtone type from extras whose names start with PREFIX.
 * saveTrack picks the folder with getDirectory, opens the source with openTrack and writes it with
 * copy, and the resulting content uri becomes the system default for that type. Any IOException or
 * runtime failure along that path is caught in onHandleIntent and reported only as the ERROR
 * broadcast.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (an asset of the playlist's folder, or a remote file) to the shared folder for
 * its kind of sound and makes it the default ringtone, notification sound or alarm (types 1, 2, 4
 * of RingtoneManager). Broadcasts RINGTONE_SET or ERROR when done.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every extra name and broadcast action starts with this, so senders and receivers must use
     * the same string.
     */
    private static final String PREFIX = "com.example.musicplayer.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone. A value other than ringtone, notification or alarm fails
        // in getDirectory and ends as ERROR.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "RINGTONE_SET";
        try
        {
            // Reached only when saveTrack returns a uri, so the default is left unchanged when
            // saving fails.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, saveTrack(item, folder, type));
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            action = PREFIX + "ERROR";
        }
        sendBroadcast(new Intent(action));
    }

    /**
     * Copies the track into the shared folder and enters it in the media store as a sound of that
     * type. From Android 10 on the media store makes the file in the folder named by its relative
     * path.
     */
    private Uri saveTrack(AudioItem item, String folder, int type) throws IOException
    {
        String directory = getDirectory(type);
        // The copy keeps the last segment of the item's uri as its name. For example, a uri ending
        // in intro.mp3 gives the name intro.mp3 and the extension mp3 for the MIME lookup.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        // An extension that MimeTypeMap does not know is entered as audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of these three flags is true for a valid type, and IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        if (Build.VERSION.SDK_INT >= 29)
        {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = resolver.insert(contentUri, values);
            // insert returns null when the provider refuses the row. No file has been written yet
            // at this point, so there is nothing to remove.
            if (uri == null)
            {
                throw new IOException("The media store refused " + name);
            }
            try
            {
                copy(openTrack(item, folder), resolver.openOutputStream(uri));
            }
            catch (IOException e)
            {
                // The row is inserted before the copy, so a failed copy deletes it and leaves no
                // empty entry behind.
                resolver.delete(uri, null, null);
                throw e;
            }
        } else
        {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // isDirectory is checked first because mkdirs returns false when the folder already
            // exists.
            if (!dir.isDirectory() && !dir.mkdirs())
            {
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, name);
            copy(openTrack(item, folder), new FileOutputStream(file));
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // Any earlier row for the same path is removed first, so copying a track twice
            // replaces its entry instead of adding a second one.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {
                path
            });
            uri = resolver.insert(contentUri, values);
            if (uri == null)
            {
                // Falls back to a file uri for the copied file when the media store returns no
                // row.
                uri = Uri.fromFile(file);
            }
        }
        return uri;
    }

    private static String getDirectory(int type) throws IOException
    {
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;

        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;

        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;

        default:
            throw new IOException("Invalid ringtone type: " + type);
        }
    }

    /**
     * An asset of the playlist's folder, or the remote file at the item's URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // Asset paths are relative to the folder when one is given. For example, folder songs
            // and uri a.mp3 open songs/a.mp3, while a null or empty folder opens the uri from the
            // root of the assets.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Fifteen seconds for connecting and for each read, so a stalled server fails the request
        // instead of blocking the worker.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        int code = connection.getResponseCode();
        // Only 200 counts as success; any other response closes the connection and fails.
        if (code != HttpURLConnection.HTTP_OK)
        {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
            out.close();
        }
    }
}
