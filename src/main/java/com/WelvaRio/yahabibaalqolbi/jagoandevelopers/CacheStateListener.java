/*
 * A single-method callback that takes an item's key and its new status.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

/**
 * Told when the status of a cached item changes.
 */
public interface CacheStateListener
{
    void onStatusChanged(String file, CacheItem.Status status);
}
