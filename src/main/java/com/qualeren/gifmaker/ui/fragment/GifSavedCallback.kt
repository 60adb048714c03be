/*
 * Receives the saved GIF's path and URI, and moves the follow-up work onto the fragment's UI
 * thread.
 */
package com.qualeren.gifmaker.ui.fragment

import android.net.Uri
import java.io.File

internal class GifSavedCallback(val fragment: PhotoToGifFragment, val file: File) : (String, Uri) -> Unit {
    override fun invoke(path: String, uri: Uri) {
        fragment.runOnUiThread(GifSavedUiAction(this, path))
    }
}
