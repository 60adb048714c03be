/*
 * Runs when a GIF is complete and posts ShowSavedAction with the path to the UI thread; it ignores
 * the URI.
 */
package com.qualeren.gifmaker.ui.fragment

import android.net.Uri
import java.io.File

internal class GifCompleteHandler(
    val fragment: VideoToGifFragment,
    val file: File
) : (String, Uri) -> Unit {
    override fun invoke(path: String, uri: Uri) {
        fragment.runOnUiThread(ShowSavedAction(this, path))
    }
}
