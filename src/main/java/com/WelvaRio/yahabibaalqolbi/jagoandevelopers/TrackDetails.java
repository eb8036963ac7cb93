/*
 * Holds the three tags read once, in the constructor, from a retriever whose data source is
 * already set. The fields are final, so an instance never changes after that read.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year of an audio file, each null when the file has no such tag.
 */
final class TrackDetails
{
    final String artist;
    final String album;
    final String year;

    TrackDetails(MediaMetadataRetriever retriever)
    {
        // extractMetadata gives null for a key the file lacks, and the field keeps that null.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
