// Stand-in for Glide's GlideBuilder: holds the options a GlideModule sets (field g, the decode format).
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder
{
    /** Glide's own default, which a module may override. */
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
