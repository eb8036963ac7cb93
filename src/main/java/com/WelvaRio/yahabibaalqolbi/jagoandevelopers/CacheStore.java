/*
 * The contract for the audio cache, keyed by each item's source URI. It has getters and setters
 * for the fields of CacheItem, a listener for status changes and a way to make new local paths.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

/**
 * The audio cache as seen by its users: items keyed by their source URI.
 */
public interface CacheStore
{
    boolean contains(String fromPath);

    // true when the item's local copy has been downloaded
    boolean isCached(String fromPath);

    CacheItem.Status getStatus(String fromPath);

    String getPath(String fromPath);

    String getTitle(String fromPath);

    String getDirectory();

    CacheItem getItem(String fromPath);

    void setListener(CacheStateListener listener);

    void setPath(String fromPath, String toPath);

    void setStatus(String fromPath, CacheItem.Status status);

    void setSize(String fromPath, int size);

    void setFlag(String fromPath, boolean flag);

    /**
     * Sets the size and the status in one call rather than two.
     */
    void setSizeAndStatus(String fromPath, int size, CacheItem.Status status);

    void setPosition(String fromPath, int position);

    // a new, not yet used local path for the URI, under getDirectory()
    String createPath(String fromPath);
}
