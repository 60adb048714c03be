package com.qualeren.gifmaker.ui.fragment

import android.net.Uri

import java.io.File

class SaveCompleteCallback(val fragment: GifEditorFragment, val file: File) :
    (String, Uri) -> Unit {
    override fun invoke(path: String, uri: Uri) {
        // The uri is unused; only the path string reaches the toast.
        fragment.runOnUiThread(SaveComplete(this, path))
    }
}
