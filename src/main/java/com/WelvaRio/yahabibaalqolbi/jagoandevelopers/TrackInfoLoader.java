/*
 * Runs one metadata lookup off the main thread. doInBackground points a retriever at the
 * descriptor's slice and builds a TrackDetails. onPostExecute then hands that result, or null
 * after any failure, to the callback on the main thread. Activities hold the task as a
 * TrackInfoTask so they can cancel it.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads artist, album and year of an asset file from its descriptor, which it closes, and hands
 * them (null when unreadable) to the callback.
 */
final class TrackInfoLoader extends AsyncTask<AssetFileDescriptor, Void, TrackDetails> implements TrackInfoTask
{
    private final MetadataCallback callback;

    TrackInfoLoader(MetadataCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files)
    {
        // try-with-resources closes both the descriptor and the retriever on every path. Only the
        // first descriptor passed to execute is read.
        try (AssetFileDescriptor file = files[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever())
        {
            // An asset descriptor can point into a larger file, so the offset and length limit
            // reading to this one asset.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackDetails(retriever);
        }
        catch (IOException | RuntimeException e)
        {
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
