/*
 * Orders the editor's frames by playback direction, then maps each frame on an IO thread while
 * progress and completion arrive on the main thread. The subscription is kept in the fragment's
 * mDisposable, and an error restarts the fragment's timer.
 */
package com.qualeren.gifmaker.ui.fragment

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException

internal class SaveVideoTask(
    val fragment: GifEditorFragment,
    val exportWidth: Int,
    val exportHeight: Int,
    val quality: Int
) : () -> Unit {
  override fun invoke() {
    if (fragment.mDirection == GifEditorFragment.DIRECT_BACKWARD) {
      // Backward mode reverses the fragment's own list in place.
      fragment.mBitmaps.reverse()
    } else if (fragment.mDirection == GifEditorFragment.DIRECT_LOOP) {
      // Loop mode appends a reversed copy without its first item, so the turning frame is not
      // shown twice: A,B,C becomes A,B,C,B,A.
      val bitmaps = fragment.mBitmaps.toMutableList()
      bitmaps.reverse()
      bitmaps.removeAt(0)
      fragment.mBitmaps.addAll(bitmaps)
    }
    try {
      fragment.mDisposable.add(
          Observable.fromIterable(fragment.mBitmaps)
              .map(BitmapMapper(this))
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .doOnComplete(SaveVideoComplete(this))
              .subscribe(SaveVideoProgress(this), { fragment.mTimer.start() })
      )
    } catch (e: IOException) {
      // A frame that can't be written reaches the error consumer above and restarts the timer
      // too.
      fragment.mTimer.start()
    }
  }
}
