/*
 * Thread-safe map from a source URI to its CacheItem, recording a download's status, local path,
 * size, title, finished flag and play position. Setters create the entry on first use through
 * obtain, while getters answer defaults for unknown URIs without adding entries. The whole map is
 * written two ways, as a Parcel for passing between components and as a data stream file through
 * write and read, both in one field order. init must run first so createPath has the cache folder.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per source URI, with the local copies kept under the app's cache
 * folder. It travels as a Parcelable to the saver and back from the loader.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            // The count comes first, as writeToParcel puts it; the fields must then be read in
            // exactly the order they were written, since a Parcel carries no names.
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                CacheItem item = new CacheItem();
                String fromPath = in.readString();
                // valueOf throws IllegalArgumentException for a name that is no Status constant.
                item.status = CacheItem.Status.valueOf(in.readString());
                item.path = in.readString();
                item.size = in.readInt();
                item.title = in.readString();
                item.downloaded = in.readInt() != 0;
                item.position = in.readInt();
                map.items.put(fromPath, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Static and shared by every map; set by init and read by getDirectory and createPath.
     */
    private static String directory = "";

    /**
     * LinkedHashMap keeps insertion order, so the parcel and the file list entries in the order
     * they were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Told about status changes only; path, size, flag and position changes make no call.
     */
    private CacheStateListener listener;

    /**
     * Sets the folder that createPath puts the local copies in.
     */
    static void init(Context context)
    {
        directory = new File(context.getCacheDir(), "audio").getPath();
    }

    /**
     * Callers already hold the lock; any setter on an unknown URI adds an entry here.
     */
    private CacheItem obtain(String fromPath)
    {
        CacheItem item = items.get(fromPath);
        if (item == null)
        {
            item = new CacheItem();
            items.put(fromPath, item);
        }
        return item;
    }

    @Override
    public synchronized boolean contains(String fromPath)
    {
        // True for any URI ever written, even one whose download hasn't finished; isCached asks
        // about completion.
        return items.containsKey(fromPath);
    }

    @Override
    public synchronized boolean isCached(String fromPath)
    {
        CacheItem item = items.get(fromPath);
        // Checks the downloaded flag, not the status, so callers set the two separately.
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String fromPath)
    {
        CacheItem item = items.get(fromPath);
        // Unknown URIs report NONE and are not added.
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public synchronized String getPath(String fromPath)
    {
        CacheItem item = items.get(fromPath);
        // Unknown URIs answer a blank path and are not added.
        return item != null ? item.path : "";
    }

    @Override
    public synchronized String getTitle(String fromPath)
    {
        CacheItem item = items.get(fromPath);
        return item != null ? item.title : "";
    }

    @Override
    public String getDirectory()
    {
        // Not synchronized: the folder is static and set only by init.
        return directory;
    }

    @Override
    public synchronized CacheItem getItem(String fromPath)
    {
        CacheItem item = items.get(fromPath);
        // A known URI gets its stored CacheItem itself, not a copy; an unknown one gets
        // CacheItem.empty() and nothing is added.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized void setListener(CacheStateListener listener)
    {
        // Only one listener is kept; setting another replaces it, and null stops notifications.
        this.listener = listener;
    }

    @Override
    public synchronized void setPath(String fromPath, String toPath)
    {
        obtain(fromPath).path = toPath;
    }

    /**
     * The listener is told only when the status really changes, outside the lock.
     */
    @Override
    public void setStatus(String fromPath, CacheItem.Status status)
    {
        // The listener is captured inside the lock and called after it, so the call runs without
        // holding the map's lock and a listener may call back into the map.
        CacheStateListener target = null;
        synchronized (this)
        {
            CacheItem item = obtain(fromPath);
            // A repeated status is ignored, so the listener hears each change once.
            if (item.status != status)
            {
                item.status = status;
                target = listener;
            }
        }
        if (target != null)
        {
            target.onStatusChanged(fromPath, status);
        }
    }

    @Override
    public synchronized void setSize(String fromPath, int size)
    {
        obtain(fromPath).size = size;
    }

    @Override
    public synchronized void setFlag(String fromPath, boolean flag)
    {
        obtain(fromPath).downloaded = flag;
    }

    @Override
    public void setSizeAndStatus(String fromPath, int size, CacheItem.Status status)
    {
        // The size is stored before the status changes, so a listener told of the new status
        // already finds the new size.
        setSize(fromPath, size);
        setStatus(fromPath, status);
    }

    @Override
    public synchronized void setPosition(String fromPath, int position)
    {
        obtain(fromPath).position = position;
    }

    /**
     * The name is the URI's hash with the extension of its last segment (so players still know
     * the type), numbered on when that file already exists.
     */
    @Override
    public String createPath(String fromPath)
    {
        // getLastPathSegment leaves out the query, so a URL ending in a.mp3?x=1 still keeps the
        // .mp3 extension.
        String name = Uri.parse(fromPath).getLastPathSegment();
        // A segment without a dot, or no segment at all, gives no extension.
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        // The hex hash names one URI the same way each time; a clash or a leftover file moves on
        // to numbered names, e.g. base 1a2b with .mp3 tries 1a2b.mp3, then 1a2b-1.mp3, 1a2b-2.mp3.
        // The file is not created here, so two calls before either file is written return the same
        // path.
        String base = Integer.toHexString(fromPath.hashCode());
        File file = new File(directory, base + extension);
        for (int n = 1; file.exists(); n++)
        {
            file = new File(directory, base + "-" + n + extension);
        }
        return file.getPath();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags)
    {
        // The count then each entry's key and fields go in the order CREATOR reads them; status
        // travels as its name and downloaded as 1 or 0.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeString(item.path);
            out.writeInt(item.size);
            out.writeString(item.title);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.position);
        }
    }

    /**
     * Writes the items to a file stream, for AudioCacheSaver.
     */
    synchronized void write(DataOutputStream out) throws IOException
    {
        // The count leads so read knows how many records follow; writeUTF throws for a null string
        // or text over 65535 encoded bytes, which fails the whole save.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeUTF(item.title);
            out.writeBoolean(item.downloaded);
            out.writeInt(item.position);
        }
    }

    /**
     * Reads a map that write() wrote, for AudioCacheLoader.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException
    {
        // Not synchronized: the map is new and private to this call until it is returned.
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            CacheItem item = new CacheItem();
            String fromPath = in.readUTF();
            // An unknown status name throws IllegalArgumentException, which AudioCacheLoader
            // answers with ERROR.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.path = in.readUTF();
            item.size = in.readInt();
            item.title = in.readUTF();
            item.downloaded = in.readBoolean();
            item.position = in.readInt();
            // A repeated key overwrites the earlier entry, so the last record for a URI wins.
            map.items.put(fromPath, item);
        }
        return map;
    }
}
