package com.mivorio.dev27966.app206587;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Only the decode format is changed here; other builder settings are untouched.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Always decode images as ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
