/*
 * An immutable record of a stream's status counts, bitrate and song title. The counts are read
 * directly as fields; the title is read through getSongTitle. Every call to empty() returns the
 * same shared instance.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

/**
 * A live stream's Shoutcast status (the fields of its 7.html). empty() is the one instance that
 * stands for "no metadata".
 */
final class TrackMetadata
{
    /**
     * All numbers are zero and the title is an empty string, so code reading the empty record gets
     * harmless values, never null.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static TrackMetadata empty()
    {
        return EMPTY;
    }

    String getSongTitle()
    {
        return songTitle;
    }
}
