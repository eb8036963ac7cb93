/*
 * Parcelable description of one playlist track, holding its text fields and a TrackType that
 * decides how it is played and whether it can be cached. Identity is type plus uri, checked by
 * isSameAs and its null-tolerant areSame, which AudioService uses to tell a repeated request from
 * a new track. The public constructor turns null arguments into blanks and a null type into ASSET.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an ASSET the uri is the file name inside the playlist's asset
 * folder; for the other types it is an http(s) URL.
 */
public class AudioItem implements Parcelable
{
    /**
     * The track type; the resource arrays `*_track_types` hold these names.
     */
    public enum TrackType
    {
        ASSET, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /**
         * Parses an entry of a track types array; unknown or empty entries are asset tracks.
         */
        public static TrackType fromString(String value)
        {
            if (value != null)
            {
                // Trimmed and upper-cased in Locale.US so that e.g. " live_stream " matches
                // LIVE_STREAM whatever the device language; a Turkish locale would otherwise
                // upper-case i to a dotted capital.
                String name = value.trim().toUpperCase(java.util.Locale.US);
                for (TrackType type : values())
                {
                    if (type.name().equals(name))
                    {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType)
    {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        // Artist, album and year always start blank; the constructor takes no values for them.
        this.artist = "";
        this.album = "";
        this.year = "";
        this.trackType = trackType != null ? trackType : TrackType.ASSET;
    }

    protected AudioItem(Parcel in)
    {
        // Fields are read in the order writeToParcel writes them; changing one side means changing
        // both.
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // valueOf throws for a name that is no TrackType, so both ends must share the enum.
        trackType = TrackType.valueOf(in.readString());
    }

    /**
     * An item that stands for no track: it is the same as no real track.
     */
    public static AudioItem empty()
    {
        // Because identity is type plus uri, any ASSET item with a blank uri counts as the same as
        // this one.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /**
     * Null-safe isSameAs: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem first, AudioItem second)
    {
        if (first == null || second == null)
        {
            return first == second;
        }
        return first.isSameAs(second);
    }

    /**
     * Same track: same type and uri (title and description do not count).
     */
    public boolean isSameAs(AudioItem other)
    {
        // E.g. an ASSET and a REMOTE_FILE both with uri a.mp3 differ, while two REMOTE_FILE items
        // with one URL match even under different titles.
        return other != null && (other == this || trackType == other.trackType && uri.equals(other.uri));
    }

    public boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    /**
     * A track reached by URL rather than from the app's assets.
     */
    public boolean isLink()
    {
        // LIVE_STREAM and PODCAST_FEED count as links too, so AudioService hands them to
        // setDataSource as a URL.
        return trackType != TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded to the cache.
     */
    public boolean isCacheable()
    {
        // Live streams and podcast feeds are links yet never cacheable.
        return trackType == TrackType.REMOTE_FILE;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type travels as its name, so reordering the enum keeps parcels readable, while
        // renaming a constant breaks them.
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
