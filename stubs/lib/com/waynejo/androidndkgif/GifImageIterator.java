// Stand-in for androidndkgif's GifImageIterator (com.waynejo:androidndkgif, native); hands on to GifFrames (javax.imageio GIF reader).
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class GifImageIterator implements Iterator<GifImage> {
    private final GifFrames frames;

    GifImageIterator(GifFrames frames) {
        this.frames = frames;
    }

    @Override
    public boolean hasNext() {
        return frames.hasNext();
    }

    /** The next frame, full logical-screen size (mutable ARGB_8888), or null when it can't be decoded. */
    @Override
    public GifImage next() {
        if (!frames.hasNext()) {
            throw new NoSuchElementException();
        }
        try {
            int[] canvas = frames.next();
            Bitmap bitmap = Bitmap.createBitmap(frames.width, frames.height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(canvas, 0, frames.width, 0, 0, frames.width, frames.height);
            return new GifImage(bitmap, frames.delayMs);
        } catch (IOException e) {
            return null;
        }
    }

    public void close() {
        frames.close();
    }
}
