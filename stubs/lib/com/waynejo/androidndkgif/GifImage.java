// Stand-in for androidndkgif's GifImage (com.waynejo:androidndkgif, native); one decoded frame from GifImageIterator.
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

public class GifImage {
    public final Bitmap bitmap;
    public final int delayMs;

    GifImage(Bitmap bitmap, int delayMs) {
        this.bitmap = bitmap;
        this.delayMs = delayMs;
    }
}
