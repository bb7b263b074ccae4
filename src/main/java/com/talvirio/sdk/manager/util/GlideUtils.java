/*
 * Builder over Glide that loads an image url into an ImageView. It skips the load, with a log
 * line, when the context is gone, when the activity is destroyed or finishing, or when called off
 * the main thread. with creates a fresh builder, load and apply store the url and options, and
 * into starts the load. Calls must come in that order, since into uses only what was stored before
 * it. The context is held through a WeakReference.
 */
package com.talvirio.sdk.manager.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.Util;

import java.lang.ref.WeakReference;

public class GlideUtils {

    private static GlideUtils instance;

    WeakReference<Context> contextRef = null;
    String url = null;
    RequestOptions options = null;

    public GlideUtils(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Throws a RuntimeException when called off the main thread.
     */
    public static GlideUtils with(Context context) {

        instance = new GlideUtils(context);
        // Can only be called from main thread
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new RuntimeException("You can only call this method on main thread!");

        return instance;
    }

    public GlideUtils into(final ImageView imageView) {

        try {

            // Glide loads may only be started on the main thread
            if (Util.isOnMainThread()) {

                // Reference is null or it was recycled by JVM
                if (contextRef == null || contextRef.get() == null) {
                    Log.e("GlideUtils", "For Glide, Context must not be null!");
                    return this;
                }

                // The activity had already been destroyed or the activity had been finished
                if (contextRef.get() instanceof Activity) {

                    // Activity.isDestroyed exists only from API 17, so older versions use
                    // isFinishing instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                        if (((Activity) contextRef.get()).isDestroyed()) {
                            Log.e("GlideUtils", "You cannot start a load for a destroyed activity.");
                            return this;
                        }

                    } else {

                        if (((Activity) contextRef.get()).isFinishing()) {
                            Log.e("GlideUtils", "You cannot start a load for a destroyed activity.");
                            return this;
                        }
                    }
                }

                // Without apply, Glide's default options are used.
                if (options == null) {
                    Glide.with(contextRef.get()).load(url).into(imageView);
                } else {
                    Glide.with(contextRef.get()).load(url).apply(options).into(imageView);
                }


            } else {
                Log.e("GlideUtils", "You can not call Glide.with(Context) on background thread");
            }

        } catch (Exception | LinkageError e) {
            // LinkageError: a runtime without Glide's own libraries (e.g. androidx.collection).
            Log.e("GlideUtils", "Glide Error maybe is \"You cannot start a load for a destroyed activity.\"");
        }

        // Every path, including a skipped or failed load, returns this.
        return this;
    }

    public GlideUtils load(String url) {
        this.url = url;
        return this;
    }

    /**
     * Adds options for into; later calls add to the earlier ones.
     */
    public GlideUtils apply(RequestOptions requestOptions) {
        // The first call stores the given object, and each later call applies the new options onto
        // the stored ones.
        this.options = options == null ? requestOptions : options.apply(requestOptions);
        return this;
    }
}
