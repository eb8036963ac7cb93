/*
 * Runs one metadata read off the main thread. doInBackground opens only the first URL, with empty
 * request headers, and builds TrackDetails from the retriever; onPostExecute then passes the
 * result to the callback on the main thread.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year of a remote audio file from its URL and hands them (null when
 * unreadable) to the callback.
 */
final class RemoteMetadataTask extends AsyncTask<String, Void, TrackDetails> implements TrackInfoTask
{
    private final MetadataCallback callback;

    RemoteMetadataTask(MetadataCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... urls)
    {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever())
        {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackDetails(retriever);
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure, including runtime errors the retriever throws for an unreachable or
            // unsupported source, yields null instead of ending the task.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details)
    {
        callback.onTrackDetails(details);
    }
}
