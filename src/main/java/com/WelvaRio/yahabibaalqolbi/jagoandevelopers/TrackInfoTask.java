/*
 * Declares cancel with AsyncTask's exact signature, so any AsyncTask subclass that names this
 * interface implements it with no extra code.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

/**
 * The pending track-info lookup an activity keeps, so that it can cancel it. Each lookup is an
 * AsyncTask, whose cancel(boolean) implements this.
 */
interface TrackInfoTask
{
    boolean cancel(boolean mayInterruptIfRunning);
}
