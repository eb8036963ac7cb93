package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "RINGTONE_SET";
        try
        {
            File file = copyTrack(item, folder, getFolder(type));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item, type));
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            action = PREFIX + "ERROR";
        }
        sendBroadcast(new Intent(action));
    }

    private static File getFolder(int type) throws IOException
    {
        String name;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            name = Environment.DIRECTORY_RINGTONES;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = Environment.DIRECTORY_NOTIFICATIONS;
            break;

        case RingtoneManager.TYPE_ALARM:
            name = Environment.DIRECTORY_ALARMS;
            break;

        default:
            throw new IOException("Invalid ringtone type: " + type);
        }
        File folder = Environment.getExternalStoragePublicDirectory(name);
        if (!folder.isDirectory() && !folder.mkdirs())
        {
            throw new IOException("Cannot create " + folder);
        }
        return folder;
    }

    private File copyTrack(AudioItem item, String folder, File targetFolder) throws IOException
    {
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset())
        {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else
        {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        File file = new File(targetFolder, Uri.parse(item.uri).getLastPathSegment());
        try
        {
            OutputStream out = new FileOutputStream(file);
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
                out.close();
            }
        }
        finally
        {
            in.close();
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Enters the file in the media store as a sound of that type; the file's own Uri stands in
     * where the store gives none.
     */
    private Uri register(File file, AudioItem item, int type)
    {
        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {
            path
        });
        Uri uri = resolver.insert(contentUri, values);
        return uri != null ? uri : Uri.fromFile(file);
    }
}
