/*
 * IntentService that stores an AudioCacheMap handed over as a Parcelable extra. On its worker
 * thread it opens the FILENAME file among the app's private files, writes the map with
 * AudioCacheMap.write and broadcasts SAVED, or ERROR on an IOException, with the file name in both
 * replies.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file in the app's files and answers SAVED or ERROR
 * by broadcast.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String fileName = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FILENAME");
        final AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.example.yahabibaalqolbi.app.extra.AUDIO_CACHE");
        final Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.yahabibaalqolbi.app.extra.FILENAME", fileName);
        try
        {
            // MODE_PRIVATE truncates any earlier content before the new map is written.
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try
            {
                cache.write(out);
            }
            finally
            {
                // Closing flushes the buffer, so an IOException raised here also turns the reply
                // into ERROR.
                out.close();
            }
            reply.setAction("com.example.yahabibaalqolbi.app.AudioCacheSaver.broadcast.SAVED");
        }
        catch (IOException e)
        {
            reply.setAction("com.example.yahabibaalqolbi.app.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }
}
