/* Stand-in for the image library's builder: only the decode-format setting that the app's module sets. */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
