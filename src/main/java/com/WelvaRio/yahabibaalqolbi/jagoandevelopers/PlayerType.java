/*
 * The two default play modes for remote tracks. Because intents carry the ordinal, reordering
 * these constants changes what saved or sent values mean.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

/**
 * How a remote track is played by default (PodcastPreferences' DEFAULT_PLAY_MODE): streamed from
 * its URL, or downloaded to the cache first. Intents carry it as its ordinal (extra PLAYER_TYPE).
 */
public enum PlayerType
{
    STREAM,
    DOWNLOAD
}
