// Stand-in for androidndkgif's GifDecoder (com.waynejo:androidndkgif, native); hands on to GifFrames (javax.imageio GIF reader).
package com.waynejo.androidndkgif;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;

public class GifDecoder {
    private int width;
    private int height;

    /** Opens the GIF for frame-by-frame decoding; null when it can't be read. Sets width() and height(). */
    public GifImageIterator loadUsingIterator(String path) {
        try {
            GifFrames frames = new GifFrames(new FileImageInputStream(new File(path)));
            width = frames.width;
            height = frames.height;
            return new GifImageIterator(frames);
        } catch (IOException e) {
            return null;
        }
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
