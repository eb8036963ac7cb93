/*
 * Holds a playlist's tracks in list order, plus a separate play order, a current index and the
 * modes that steer moves between tracks. next and previous map the current index to its place in
 * the play order, step that place and map it back. The mapping is the identity in SEQUENTIAL mode
 * and goes through the order list in SHUFFLE mode. Builder fills a playlist from string-array
 * resources, PlaylistFile saves and loads one as JSON in the app's private files, and Expander
 * builds one while replacing podcast feed entries by the episodes of their RSS feeds. PlaylistFile
 * and Expander keep a volatile state so another thread can cancel them mid-run.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. The rows show the tracks in list order; in
 * SHUFFLE mode next/previous follow a shuffled play order instead.
 */
public class Playlist
{
    public enum Mode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum UpdateMode
    {
        /**
         * The only update mode. It is still written to saved files by name and read back with
         * valueOf.
         */
        AUTOMATIC
    }

    /**
     * MANUAL is a user's next/previous, AUTOMATIC the move at a track's end (it follows the repeat
     * mode).
     */
    public enum MoveType
    {
        MANUAL, AUTOMATIC
    }

    /** "folder/name"; the folder is the asset folder of the ASSET tracks. */
    public final String id;
    public final String name;
    public final String folder;
    public String author;
    public String imageUrl;
    public String description;
    public String category;
    /**
     * The class name of the Context that created the Builder.
     */
    public String ownerClassName;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public Mode mode = Mode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Tracks in display order. Only add changes the list, and only by appending, so an index keeps
     * naming the same track.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The play order, one entry per track. add appends indexes in list order, and shuffle permutes
     * them in place.
     */
    private final List<Integer> order = new ArrayList<Integer>();
    // whether order is a shuffled play order (a list put in SHUFFLE mode without one gets it on its first move)
    private boolean shuffled;
    /**
     * -1 means no current track; setCurrentIndex accepts no other out-of-range value.
     */
    private int currentIndex = -1;

    Playlist(String id, String name)
    {
        // A null id or name becomes empty, so id.equals in isSameAs never meets null.
        this.id = id != null ? id : "";
        this.name = name != null ? name : "";
        int slash = this.id.lastIndexOf('/');
        // "a/b/c" gives the folder "a/b". Both "c" and "/c" give an empty folder, because a slash
        // at position 0 is not counted.
        this.folder = slash > 0 ? this.id.substring(0, slash) : "";
    }

    /**
     * Playlists are shared with AudioService; they are compared and changed on the main thread.
     */
    public static void validate()
    {
        // Comparing loopers also works on a thread with no looper, where myLooper returns null.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new IllegalStateException("Playlists are shared with the player and must be used on the main thread");
        }
    }

    /**
     * True when an entry of the track arrays is a podcast feed, which Expander replaces by its
     * episodes.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // The scan stops at the shorter array, and an entry with an empty file string is not
        // counted.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PODCAST_FEED && files[i].length() > 0)
            {
                return true;
            }
        }
        return false;
    }

    void add(AudioItem item)
    {
        // A new track's index is also appended at the end of the play order, even in SHUFFLE mode,
        // until the next shuffle.
        order.add(items.size());
        items.add(item);
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        // An out-of-range index gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Takes a valid index, or -1 for no current track; other values are ignored.
     */
    public void setCurrentIndex(int index)
    {
        if (index == -1 || isValidIndex(index))
        {
            currentIndex = index;
        }
    }

    public boolean isCurrent(int index)
    {
        // Without the -1 check, isCurrent(-1) would be true whenever nothing is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    public int indexOf(String uri)
    {
        // Returns the first track with an equal uri, so later duplicates are never found; a null
        // argument matches nothing.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    // index of the track at a place of the play order, and back
    private int trackAt(int place)
    {
        // In SHUFFLE mode the place is looked up in the order list, which is shuffled first if it
        // never has been. In SEQUENTIAL mode the place and the index are the same.
        return mode == Mode.SHUFFLE ? playOrder().get(place) : place;
    }

    private int placeOf(int index)
    {
        // This is a linear search. With the order [2,0,1], track 0 is at place 1.
        return mode == Mode.SHUFFLE ? playOrder().indexOf(index) : index;
    }

    private List<Integer> playOrder()
    {
        // The shuffle is lazy, so a list switched to SHUFFLE through the public mode field gets a
        // random order at its first move.
        if (!shuffled)
        {
            shuffle();
        }
        return order;
    }

    /**
     * Moves to the next track of the play order and returns it. At the end a MANUAL move and
     * ALL_TRACKS wrap to the first; an AUTOMATIC move with OFF returns null and stays, with
     * ONE_TRACK it stays on the current track.
     */
    public AudioItem next(MoveType moveType)
    {
        if (items.isEmpty())
        {
            return null;
        }
        if (currentIndex == -1)
        {
            // With no current track, the first place of the play order becomes current, whatever
            // the move type and repeat mode.
            currentIndex = trackAt(0);
        } else
        if (moveType != MoveType.AUTOMATIC || repeatMode != RepeatMode.ONE_TRACK)
        {
            // For example, with 3 tracks in SEQUENTIAL mode at index 2, place 3 is past the end.
            // An AUTOMATIC move with OFF then returns null and keeps index 2, while any other move
            // wraps to index 0.
            int place = placeOf(currentIndex) + 1;
            if (place >= items.size())
            {
                if (moveType == MoveType.AUTOMATIC && repeatMode == RepeatMode.OFF)
                {
                    return null;
                }
                place = 0;
            }
            currentIndex = trackAt(place);
        }
        return getCurrentItem();
    }

    /**
     * Moves to the previous track of the play order, wrapping to the last, and returns it.
     */
    public AudioItem previous()
    {
        if (items.isEmpty())
        {
            return null;
        }
        // With no current track, place 0 is assumed, so the move lands on the last place of the
        // play order, the same wrap as from place 0.
        int place = currentIndex == -1 ? 0 : placeOf(currentIndex);
        currentIndex = trackAt(place > 0 ? place - 1 : items.size() - 1);
        return getCurrentItem();
    }

    /**
     * Makes a new random play order for SHUFFLE mode.
     */
    public void shuffle()
    {
        // Only the order list changes. currentIndex still names the same track, which now sits at
        // a new place.
        Collections.shuffle(order);
        shuffled = true;
    }

    public boolean hasSameOrder(Playlist other)
    {
        // Two SEQUENTIAL lists of the same size compare equal here, since both orders run 0 to
        // size-1.
        return other != null && order.equals(other.order);
    }

    /**
     * The same playlist, whatever its tracks and position.
     */
    public boolean isSameAs(Playlist other)
    {
        return other != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks and the same current track.
     */
    public boolean isEqualTo(Object object)
    {
        if (object == this)
        {
            return true;
        }
        if (!(object instanceof Playlist))
        {
            return false;
        }
        Playlist other = (Playlist) object;
        // Tracks are compared position by position with AudioItem.isSameAs. Mode, repeat mode and
        // play order play no part.
        if (!isSameAs(other) || items.size() != other.items.size() || currentIndex != other.currentIndex)
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameAs(other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist, with the tracks of the resource arrays when fromResources is called.
     */
    public static class Builder
    {
        /** the playlist's id, "folder/name" */
        public String name;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public Mode mode = Mode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Builder(Context context)
        {
            ownerClassName = context.getClass().getName();
        }

        public Builder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            // The files array sets the track count. A shorter title, description or type array
            // gives empty strings through entry.
            for (int i = 0; i < files.length; i++)
            {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.TrackType.fromString(entry(types, i))));
            }
            return this;
        }

        public Playlist build()
        {
            // A null name gives an empty id and name. "podcasts/news" gives the id "podcasts/news"
            // and the name "news".
            String id = name != null ? name : "";
            Playlist playlist = new Playlist(id, id.substring(id.lastIndexOf('/') + 1));
            playlist.updateMode = updateMode;
            playlist.mode = mode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            for (AudioItem track : tracks)
            {
                playlist.add(track);
            }
            if (mode == Mode.SHUFFLE)
            {
                // This shuffle comes after every track has been added, so the order covers all of
                // them.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    static String entry(String[] values, int index)
    {
        // Fills the gaps when the arrays differ in length; index 2 of a two-entry array gives "".
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * A playlist saved as JSON in the app's files: its details, modes, current index, player
     * state, play order and tracks. The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistFile
    {
        public enum State
        {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        /**
         * It is volatile so that a cancel set on another thread is seen by a running read. Once
         * the state is CANCELLED, setState leaves it there.
         */
        public volatile State state = State.PENDING;
        /**
         * The file's modification time in milliseconds since the epoch, set by open.
         */
        public long lastModified;
        /**
         * Null for a PlaylistFile made with no argument for reading.
         */
        private final Playlist playlist;
        private String filename;

        public PlaylistFile()
        {
            this(null);
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == State.FAILED;
        }

        private void setState(State newState)
        {
            // CANCELLED is final: a later FINISHED or FAILED from the worker never replaces it, so
            // a caller can always tell that a run was cancelled.
            if (state != State.CANCELLED)
            {
                state = newState;
            }
        }

        /**
         * Finds the file and its time of change; read() then reads it.
         */
        public void open(Context context, String filename) throws IOException
        {
            // getFileStreamPath resolves the name in the app's private files directory, the same
            // place openFileInput reads from.
            File file = context.getFileStreamPath(filename);
            if (!file.isFile())
            {
                setState(State.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            // filename is set only when the file exists, so read works only after a successful
            // open.
            this.filename = filename;
            lastModified = file.lastModified();
        }

        /**
         * The playlist of the opened file, or null when cancelled.
         */
        public Playlist read(Context context) throws IOException
        {
            setState(State.RUNNING);
            try
            {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try
                {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Once cancelled, reading stops at the next chunk and the bytes read so far
                    // are dropped.
                    while ((count = in.read(buffer)) != -1 && !isCancelled())
                    {
                        bytes.write(buffer, 0, count);
                    }
                }
                finally
                {
                    in.close();
                }
                if (isCancelled())
                {
                    return null;
                }
                Playlist result = fromJson(new JSONObject(bytes.toString("UTF-8")));
                setState(State.FINISHED);
                // A cancel that arrives during parsing still gives null.
                return isCancelled() ? null : result;
            }
            catch (JSONException e)
            {
                setState(State.FAILED);
                // JSON errors are wrapped so callers deal with IOException only.
                // RuntimeExceptions, such as an unknown enum name from valueOf, are marked FAILED
                // and rethrown below.
                throw new IOException(e);
            }
            catch (IOException | RuntimeException e)
            {
                setState(State.FAILED);
                throw e;
            }
        }

        public void write(Context context, String filename) throws IOException
        {
            setState(State.RUNNING);
            try
            {
                // The JSON is built in full before the file is opened, so a JSONException leaves
                // any existing file untouched. MODE_PRIVATE replaces a file of the same name.
                byte[] json = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(json);
                }
                finally
                {
                    out.close();
                }
                setState(State.FINISHED);
            }
            catch (JSONException e)
            {
                setState(State.FAILED);
                throw new IOException(e);
            }
            catch (IOException e)
            {
                setState(State.FAILED);
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            // putOpt skips null values, so these keys are absent when unset, and fromJson reads
            // them back as null.
            json.putOpt("author", playlist.author);
            json.putOpt("imageUrl", playlist.imageUrl);
            json.putOpt("description", playlist.description);
            json.putOpt("category", playlist.category);
            json.putOpt("ownerClassName", playlist.ownerClassName);
            json.put("updateMode", playlist.updateMode.name());
            json.put("mode", playlist.mode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("playerState", playlist.playerState.name());
            // The index is saved as it is, including -1. On loading, setCurrentIndex drops any
            // index that is out of range.
            json.put("currentIndex", playlist.currentIndex);
            json.put("order", new JSONArray(playlist.order));
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                // On Android's JSONObject, put with a null value removes the key, and optString
                // then reads it back as an empty string.
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("type", item.trackType.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            // id and name are required; getString throws JSONException when either is missing.
            Playlist playlist = new Playlist(json.getString("id"), json.getString("name"));
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            // valueOf throws IllegalArgumentException for a name not in the enum, which read
            // reports as FAILED.
            playlist.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            playlist.mode = Mode.valueOf(json.getString("mode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playerState = AudioService.State.valueOf(json.getString("playerState"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++)
            {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                // add appends each track to the order, so the order starts sequential and the
                // saved order replaces it below.
                playlist.add(item);
            }
            JSONArray order = json.getJSONArray("order");
            // The saved order is used only when its length matches the track count. Otherwise the
            // sequential order stays, shuffled stays false, and a SHUFFLE list reshuffles on its
            // first move.
            if (order.length() == playlist.order.size())
            {
                for (int i = 0; i < order.length(); i++)
                {
                    playlist.order.set(i, order.getInt(i));
                }
                // A restored order counts as shuffled only in SHUFFLE mode. In SEQUENTIAL mode
                // trackAt ignores it.
                playlist.shuffled = playlist.mode == Mode.SHUFFLE;
            }
            // The index is set after the tracks so that it can be checked against the list size.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track arrays, putting in place of each podcast feed entry the
     * episodes of its RSS feed (item title, description and enclosure URL). It can be cancelled
     * from another thread.
     */
    public static class Expander
    {
        public String author;
        public String imageUrl;
        public String description;
        public String category;
        private final String id;
        private final String name;
        /**
         * volatile because cancel runs on another thread while expand runs. A cancel before expand
         * makes expand return at once.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;
        /**
         * The feed connection in progress, kept so cancel can disconnect it and end a read that is
         * waiting on the network.
         */
        private volatile HttpURLConnection connection;
        private Playlist playlist;

        public Expander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public boolean isPending()
        {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistFile.State.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == PlaylistFile.State.CANCELLED;
        }

        public void cancel()
        {
            // The state is set before disconnecting, so the exception the disconnect causes in
            // expand is seen as a cancel and not logged as a failure.
            state = PlaylistFile.State.CANCELLED;
            HttpURLConnection open = connection;
            if (open != null)
            {
                open.disconnect();
            }
        }

        /**
         * The expanded playlist, or null when expanding failed or was cancelled.
         */
        public Playlist getPlaylist()
        {
            // Every state other than FINISHED gives null, even when playlist was assigned before a
            // cancel.
            return state == PlaylistFile.State.FINISHED ? playlist : null;
        }

        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            if (isCancelled())
            {
                return this;
            }
            state = PlaylistFile.State.RUNNING;
            Playlist result = new Playlist(id, name);
            result.author = author;
            result.imageUrl = imageUrl;
            result.description = description;
            result.category = category;
            try
            {
                // Entries keep their array order, and a feed's episodes go where the feed entry
                // was.
                for (int i = 0; i < files.length && !isCancelled(); i++)
                {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(entry(trackTypes, i));
                    if (type == AudioItem.TrackType.PODCAST_FEED)
                    {
                        // A failing feed ends the whole expansion, and the tracks added so far are
                        // never published.
                        readFeed(files[i], result);
                    } else
                    {
                        result.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
                playlist = result;
                if (!isCancelled())
                {
                    state = PlaylistFile.State.FINISHED;
                }
            }
            catch (IOException | XmlPullParserException e)
            {
                // An exception after a cancel is expected from the disconnect and leaves CANCELLED
                // in place.
                if (!isCancelled())
                {
                    e.printStackTrace();
                    state = PlaylistFile.State.FAILED;
                }
            }
            return this;
        }

        private void readFeed(String feedUrl, Playlist result) throws IOException, XmlPullParserException
        {
            HttpURLConnection http = (HttpURLConnection) new URL(feedUrl).openConnection();
            // The connection is published before the request starts so that cancel can reach it.
            connection = http;
            try
            {
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = http.getInputStream();
                try
                {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser detect the encoding from the XML itself.
                    parser.setInput(in, null);
                    String title = null;
                    String text = null;
                    String url = null;
                    String album = "";
                    String artist = "";
                    String year = "";
                    // Tells item fields from channel fields. A title outside any item is the
                    // feed's title, used as the album of every episode after it.
                    boolean inItem = false;
                    // A cancel ends the loop early, and the episodes found so far stay in result.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next())
                    {
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG)
                        {
                            if ("item".equals(tag))
                            {
                                // Per-item fields are reset at each item start, so an item without
                                // a tag gets empty text and no URL. album is not reset because it
                                // belongs to the channel.
                                inItem = true;
                                title = "";
                                text = "";
                                url = null;
                                artist = "";
                                year = "";
                            } else
                            if (inItem && "title".equals(tag))
                            {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, so the loop's next() moves past it.
                                title = parser.nextText().trim();
                            } else
                            if (inItem && "description".equals(tag))
                            {
                                text = parser.nextText().trim();
                            } else
                            if (inItem && "enclosure".equals(tag))
                            {
                                url = parser.getAttributeValue(null, "url");
                            } else
                            if (inItem && "author".equals(tag))
                            {
                                artist = parser.nextText().trim();
                            } else
                            if (inItem && "pubDate".equals(tag))
                            {
                                // RFC 822: "Tue, 15 Dec 2026 10:00:00 GMT"; the year is the fourth word
                                String[] date = parser.nextText().trim().split("\\s+");
                                // A date with fewer than four words gives an empty year.
                                year = date.length > 3 ? date[3] : "";
                            } else
                            if (!inItem && "title".equals(tag))
                            {
                                album = parser.nextText().trim();
                            }
                        } else
                        if (event == XmlPullParser.END_TAG && "item".equals(tag))
                        {
                            inItem = false;
                            // Items with no enclosure URL are skipped.
                            if (url != null && url.length() > 0)
                            {
                                // Episodes are always REMOTE_FILE, so none of them is expanded
                                // again as a feed.
                                AudioItem episode = new AudioItem(url, title, text, AudioItem.TrackType.REMOTE_FILE);
                                episode.artist = artist;
                                episode.album = album;
                                episode.year = year;
                                result.add(episode);
                            }
                        }
                    }
                }
                finally
                {
                    in.close();
                }
            }
            finally
            {
                // The field is cleared before disconnecting, so a later cancel does not reach a
                // finished connection.
                connection = null;
                http.disconnect();
            }
        }
    }
}
