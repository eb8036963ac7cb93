/*
 * Fetches a stream server's status page in the background and turns its comma-separated body into
 * a TrackMetadata. doInBackground builds the page URL from the stream URI's host and port, reads
 * the body as UTF-8 and parses it. On failure it stores a code in a field, which onPostExecute on
 * the main thread passes to the failure callback before handing on an empty result. streamUri and
 * errorCode are written on the worker and read only after it finishes.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Shoutcast status page (http://host:port/7.html) of a live stream's server. The page's
 * body is CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Failures report the stream URI with -1 (server not reachable) or -3 (not a status page), then
 * hand on TrackMetadata.empty().
 */
final class MetadataFetchTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask
{
    interface Listener
    {
        void onMetadataFetched(TrackMetadata meta);

        void onMetadataFailed(String streamUri, int errorCode);
    }

    /**
     * DOTALL lets the body span several lines. The greedy group runs to the last closing body tag.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private final Listener listener;
    private String streamUri;
    /**
     * Stays 0 on success and is set only when the result is null.
     */
    private int errorCode;

    MetadataFetchTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris)
    {
        streamUri = uris[0];
        HttpURLConnection connection = null;
        try
        {
            URI uri = new URI(streamUri);
            URL statusUrl = new URL("http", uri.getHost(), uri.getPort() != -1 ? uri.getPort() : 80, "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers give 7.html to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            TrackMetadata meta = null;
            // Any status other than 200 leaves meta null and is reported as -3, the same as a page
            // that does not parse.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                meta = parse(read(connection.getInputStream()));
            }
            if (meta == null)
            {
                errorCode = -3;
            }
            return meta;
        }
        catch (URISyntaxException | IOException e)
        {
            // A malformed URI, a refused connection and a timeout all end here.
            errorCode = -1;
            return null;
        }
        finally
        {
            if (connection != null)
            {
                // The connection is released whether the read succeeded or threw.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata meta)
    {
        if (meta == null)
        {
            listener.onMetadataFailed(streamUri, errorCode);
            // The item is then shown alone, so the please-wait dialog does not stay up.
            meta = TrackMetadata.empty();
        }
        listener.onMetadataFetched(meta);
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        finally
        {
            in.close();
        }
    }

    /** Null when the page is not a status page. The song title may itself hold commas. */
    private static TrackMetadata parse(String html)
    {
        Matcher matcher = BODY.matcher(html);
        if (!matcher.find())
        {
            return null;
        }
        // The limit of 7 keeps commas in the last field. For example, "5,1,9,100,4,128,Artist,
        // Song" gives six numbers and the title "Artist, Song".
        String[] fields = matcher.group(1).split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        try
        {
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        }
        catch (NumberFormatException e)
        {
            // Any numeric field that is not a whole number rejects the page the same way as a
            // short one.
            return null;
        }
    }
}
