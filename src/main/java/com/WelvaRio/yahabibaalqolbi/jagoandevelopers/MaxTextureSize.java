/*
 * Two mutable static fields with no synchronization; a reader has to treat 0 as not yet known.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

/**
 * The largest bitmap the hardware canvas takes, as MaxTextureSizeLinearLayout records it; 0 until then.
 */
public final class MaxTextureSize
{
    public static int width;
    public static int height;

    private MaxTextureSize()
    {
    }
}
