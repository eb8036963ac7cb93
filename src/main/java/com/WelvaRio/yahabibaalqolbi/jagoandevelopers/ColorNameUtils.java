/*
 * Gives the theme's accent colour and a coarse name for any colour from its HSV values. Dark
 * colours are black, pale ones gray or white, and the rest are named by looking up their hue in
 * two parallel tables.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.content.Context;
import android.graphics.Color;

/**
 * The screens' theme colour and a plain name for a colour.
 */
public final class ColorNameUtils
{
    /** Hue names, each up to the bound (in degrees) at the same index. */
    private static final String[] HUE_NAMES = {
        "red", "orange", "yellow", "green", "cyan", "blue", "purple", "pink", "red"
    };
    /**
     * These must stay ascending and as long as HUE_NAMES. The last red covers hues from 345 up to
     * 360, so both ends of the colour wheel are named red.
     */
    private static final int[] HUE_BOUNDS = {
        15, 45, 70, 165, 195, 255, 285, 345, 360
    };

    private ColorNameUtils()
    {
    }

    /**
     * The theme's accent colour.
     */
    public static int getDefaultColor(Context context)
    {
        return ThemeUtils.resolveColor(context, android.R.attr.colorAccent);
    }

    /**
     * A plain name for the colour: black, gray or white when it has little colour, else the name
     * of its hue.
     */
    public static String getColorName(Context context, int color)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Value is checked before saturation, so a dark colour is black whatever its hue or
        // saturation.
        if (hsv[2] < 0.2f)
        {
            return "black";
        }
        if (hsv[1] < 0.2f)
        {
            return hsv[2] > 0.8f ? "white" : "gray";
        }
        // For a hue of 50 the scan passes 15 and 45, stops at 70, and gives yellow. The i check
        // stops the scan on the last entry, so it never runs past the tables.
        int i = 0;
        while (hsv[0] >= HUE_BOUNDS[i] && i < HUE_BOUNDS.length - 1)
        {
            i++;
        }
        return HUE_NAMES[i];
    }
}
