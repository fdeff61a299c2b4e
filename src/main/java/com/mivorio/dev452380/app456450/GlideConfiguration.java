package com.mivorio.dev452380.app456450;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Bilder bevorzugt in ARGB_8888 dekodieren.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
