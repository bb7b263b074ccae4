/*
 * Glide bitmap transformation that rounds every corner by a radius fixed from the screen density
 * at construction.
 */
package com.talvirio.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Glide transformation that rounds an image's corners by 8 dp of the given context's screen.
 */
public class CornerTransform extends BitmapTransformation {

    private static final String ID = "com.talvirio.sdk.utils.CornerTransform";

    private final int radius;

    public CornerTransform(Context context) {
        // 8 dp in pixels with a floor of 1: density 2.75 gives 22, and a density so low that the
        // product rounds to 0 still gives 1.
        this.radius = Math.max(1, Math.round(8 * context.getResources().getDisplayMetrics().density));
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are not used; only the corners change, not the size.
        return TransformationUtils.roundedCorners(pool, toTransform, radius);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The radius is part of the key, so an image cached with one radius is not reused for
        // another.
        messageDigest.update((ID + radius).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        // Glide matches transformations by equals and hashCode, so both agree with the cache key
        // on radius.
        return o instanceof CornerTransform && ((CornerTransform) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + radius;
    }
}
