/*
 * IntentService that loads the saved audio cache on its worker thread. It resolves the FILENAME
 * extra among the app's private files, parses it with AudioCacheMap.read and broadcasts the map
 * under the LOADED action, or the ERROR action when reading fails; both replies repeat the file
 * name so a receiver can match them to its request.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the FILENAME file in the app's files and answers
 * LOADED with it, or ERROR, by broadcast. A file not saved yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String fileName = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FILENAME");
        final Intent reply = new Intent();
        // The default category lets receivers registered with an ordinary action filter match the
        // reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.yahabibaalqolbi.app.extra.FILENAME", fileName);
        try
        {
            // Replaced only when the file exists and reads completely; a file that ends early
            // throws and gives ERROR, never a half-filled map.
            AudioCacheMap cache = new AudioCacheMap();
            final File file = getFileStreamPath(fileName);
            if (file.exists())
            {
                final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try
                {
                    cache = AudioCacheMap.read(in);
                }
                finally
                {
                    // Closed in finally, so the file handle is released even when read throws.
                    in.close();
                }
            }
            reply.setAction("com.example.yahabibaalqolbi.app.AudioCacheLoader.broadcast.LOADED");
            // The map travels as a Parcelable extra, written by writeToParcel and rebuilt by
            // AudioCacheMap.CREATOR.
            reply.putExtra("com.example.yahabibaalqolbi.app.extra.AUDIO_CACHE", cache);
        }
        catch (IOException | IllegalArgumentException e)
        {
            // IllegalArgumentException: a status name that is no Status constant
            reply.setAction("com.example.yahabibaalqolbi.app.AudioCacheLoader.broadcast.ERROR");
        }
        // Sent after either branch, so success and any caught failure both produce a reply.
        sendBroadcast(reply);
    }
}
