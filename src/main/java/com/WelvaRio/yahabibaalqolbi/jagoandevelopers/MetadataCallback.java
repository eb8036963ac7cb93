/*
 * A single-method callback; an implementation has to accept null details.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

/**
 * Receives the result of a file lookup (TrackInfoLoader, RemoteMetadataTask) on the main thread;
 * details is null when the file's tags could not be read.
 */
interface MetadataCallback
{
    void onTrackDetails(TrackDetails details);
}
