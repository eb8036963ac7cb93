/*
 * Splits whole seconds into hours, minutes and seconds, and picks the short or long pattern by
 * whether hours is zero.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import java.util.Locale;

/**
 * Formats a player position or duration in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    public static String format(int millis)
    {
        // Negative input counts as zero and fractions of a second are dropped. For example,
        // 3725999 ms gives 3725 s, which is 1 h, 2 min and 5 s, printed as "1:02:05".
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0)
        {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
