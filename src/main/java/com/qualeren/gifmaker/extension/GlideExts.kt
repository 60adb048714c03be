/*
 * Synchronous bitmap loading through Glide for fragments and activities. Every overload blocks on
 * the request future with get(), which Glide rejects on the main thread, so callers run them off
 * it, for example inside BaseFragment.ensureBackgroundThread. The skipCache overloads bypass both
 * disk and memory caches when set, and otherwise delegate to the sized overload.
 */
package com.qualeren.gifmaker.extension

import android.app.Activity
import android.graphics.Bitmap

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

fun Fragment.loadBitmapUsingGlide(path: String): Bitmap {
    // With no dimensions passed, submit() requests the image at its original size.
    return Glide.with(this).asBitmap().load(path).submit().get()
}

/**
 * The bitmap is scaled to fit the requested width and height.
 */
fun Fragment.loadBitmapUsingGlide(path: String, width: Int, height: Int): Bitmap {
    return Glide.with(this).asBitmap().load(path).submit(width, height).get()
}

fun Activity.loadBitmapUsingGlide(path: String, width: Int, height: Int): Bitmap {
    return Glide.with(this).asBitmap().load(path).submit(width, height).get()
}

/**
 * Skipping both caches makes every call decode path afresh, so a file rewritten at the same path
 * is not served from an older cached copy.
 */
fun Fragment.loadBitmapUsingGlide(path: String, w: Int, h: Int, skipCache: Boolean): Bitmap {
    return if (skipCache) {
        Glide.with(this)
            .asBitmap()
            .load(path)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .submit(w, h)
            .get()
    } else {
        loadBitmapUsingGlide(path, w, h)
    }
}

fun Activity.loadBitmapUsingGlide(path: String, w: Int, h: Int, skipCache: Boolean): Bitmap {
    return if (skipCache) {
        Glide.with(this)
            .asBitmap()
            .load(path)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .submit(w, h)
            .get()
    } else {
        loadBitmapUsingGlide(path, w, h)
    }
}
