/*
 * Glide module that sets the preferred bitmap decode format and registers no extra components.
 */
package com.mivorio.dev452380.app456450;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Images are preferably decoded as ARGB_8888.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps only its default component registrations.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
