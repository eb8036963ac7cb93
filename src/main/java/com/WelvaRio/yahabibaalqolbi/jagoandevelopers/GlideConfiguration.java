package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

/**
 * Tweak default Glide settings.
 */

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Prefer 32-bit ARGB decoding for every image Glide loads.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
