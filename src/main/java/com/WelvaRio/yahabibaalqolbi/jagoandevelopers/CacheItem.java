/*
 * A plain mutable record of one cache entry: its Status, local path, size, title, download flag
 * and playback position, each starting at NONE, empty or zero.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

/**
 * One entry of the audio cache: the state of a source URI and of its local copy.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    public String path = "";
    public int size;
    public String title = "";
    // true while the local copy at path is complete
    public boolean downloaded;
    // playback position in milliseconds
    public int position;

    /**
     * Each call returns a new instance, so a caller may change it without affecting any other
     * holder.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
