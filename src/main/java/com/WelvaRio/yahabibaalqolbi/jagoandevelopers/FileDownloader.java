/*
 * An IntentService that downloads one URL at a time to a file on its worker thread. It reports how
 * each request went by broadcasts whose action ends in DOWNLOADING, DOWNLOADED, CANCELLED or
 * ERROR. onStartCommand runs on the main thread and records cancels in a synchronized set, which
 * the worker checks between chunks. The cancel intent itself then waits in the queue and clears
 * its entry when its turn comes. A refused content type, an I/O failure or a cancel deletes the
 * file at the target path.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR by broadcast. A CANCEL for FROM_URI stops its running download.
 */
public class FileDownloader extends IntentService
{
    /**
     * The action of the intent that stops a download; its FROM_URI extra says which one.
     */
    private static final String CANCEL = "com.example.yahabibaalqolbi.app.FileDownloader.action.CANCEL";

    /**
     * URIs whose download should stop. The main thread writes it and the worker reads it, so it is
     * synchronized.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * A cancel is noted at once, since the running download checks for it between reads. It is
     * queued as well, so that it is forgotten once the downloads queued before it have run.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && CANCEL.equals(intent.getAction()))
        {
            // Downloads of this URI queued before the cancel will see the entry and stop at their
            // first chunk.
            cancelled.add(intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String from = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction()))
        {
            // This runs only after every intent queued before the cancel has been handled.
            // Requests for the same URI that are queued later therefore download normally.
            cancelled.remove(from);
            return;
        }
        final String to = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra("com.example.yahabibaalqolbi.app.extra.AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra("com.example.yahabibaalqolbi.app.extra.OVERWRITE", false);
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.yahabibaalqolbi.app.extra.UNACCEPTABLE_MIME_TYPES");
        final File file = new File(to);

        // Without overwrite, a file already at the path is kept and counts as downloaded.
        if (!overwrite && file.exists())
        {
            send("DOWNLOADED", from, to, autoplay, null);
            return;
        }
        // autoplay is passed on only with DOWNLOADED; every other broadcast carries false.
        send("DOWNLOADING", from, to, false, null);
        boolean stopped = false;
        try
        {
            final URLConnection connection = new URL(from).openConnection();
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // Connection and HTTP failures surface here as IOException and end in the ERROR
            // branch.
            final InputStream in = connection.getInputStream();
            try
            {
                final String type = connection.getContentType();
                if (type != null && unacceptable != null)
                {
                    // Parameters after the semicolon are dropped, so "text/html; charset=UTF-8" is
                    // compared as text/html, ignoring case. A match throws before the output file
                    // is opened.
                    final String mimeType = type.split(";")[0].trim();
                    for (String refused : unacceptable)
                    {
                        if (refused.equalsIgnoreCase(mimeType))
                        {
                            throw new IOException("Unacceptable content type " + mimeType + " from " + from);
                        }
                    }
                }
                final OutputStream out = new FileOutputStream(file);
                try
                {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                    {
                        // The check comes after each read, so a cancel takes effect within one
                        // buffer and the chunk just read is not written.
                        if (cancelled.contains(from))
                        {
                            stopped = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                }
                finally
                {
                    // Both streams are closed in finally, so a failed write or the break still
                    // releases them before the file is deleted.
                    out.close();
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            // The partial file is removed. Otherwise a later request without overwrite would find
            // it and report DOWNLOADED.
            file.delete();
            // Some exceptions carry no message, so their toString is sent instead.
            send("ERROR", from, to, false, e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // The cancel entry is not cleared here; the queued cancel intent removes it.
        if (stopped)
        {
            file.delete();
            send("CANCELLED", from, to, false, null);
        }
        else
        {
            send("DOWNLOADED", from, to, autoplay, null);
        }
    }

    private void send(String broadcast, String from, String to, boolean autoplay, String errorMessage)
    {
        // The action is a fixed prefix followed by the state name, for example ending in
        // ".broadcast.ERROR".
        final Intent intent = new Intent("com.example.yahabibaalqolbi.app.FileDownloader.broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI", from);
        intent.putExtra("com.example.yahabibaalqolbi.app.extra.TO_PATH", to);
        intent.putExtra("com.example.yahabibaalqolbi.app.extra.AUTOPLAY", autoplay);
        if (errorMessage != null)
        {
            intent.putExtra("com.example.yahabibaalqolbi.app.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }
}
