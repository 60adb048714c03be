/*
 * Turns a GIF path into a stream of decoded frames. The frame count is read through GifDrawable,
 * the drawable is freed at once, and mBitmapCount is capped at 100, so a 250-frame GIF gives 100.
 * Decoding waits until something subscribes.
 */
package com.qualeren.gifmaker.ui.fragment

import com.flurry.android.FlurryAgent
import com.waynejo.androidndkgif.GifImage
import io.reactivex.Observable
import io.reactivex.functions.Function
import pl.droidsonroids.gif.GifDrawable

class ImageObservableFunction(private val fragment: GifEditorFragment) : Function<String, Observable<GifImage>>{
    override fun apply(path: String): Observable<GifImage> {
        val gifDrawable = GifDrawable(path)
        val numberOfFrame = gifDrawable.numberOfFrames
        gifDrawable.recycle()
        fragment.mBitmapCount = if (numberOfFrame < 100) numberOfFrame else 100 // crop longer gif to 100 frames
        return Observable.defer {
            Observable.create<GifImage> { emitter ->
                val iterator = fragment.mGifDecoder.loadUsingIterator(path)
                // The iterator is run through every frame, but nothing is emitted once mBitmaps
                // holds 100 entries.
                for (bitmap in iterator) {
                    if (fragment.mBitmaps.size < 100) {
                        if (!emitter.isDisposed) emitter.onNext(bitmap)
                        else FlurryAgent.logEvent("GIF out of 100 frames")
                    }
                }
                // The iterator is closed after the loop, even when nothing was emitted.
                iterator.close()
                if (!emitter.isDisposed) emitter.onComplete()
            }
        }
    }
}
