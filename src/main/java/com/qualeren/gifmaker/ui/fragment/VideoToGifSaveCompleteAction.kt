package com.qualeren.gifmaker.ui.fragment

import com.waynejo.androidndkgif.GifEncoder
import io.reactivex.functions.Action
import java.io.File

internal class VideoToGifSaveCompleteAction(
    private val owner: SaveGifAction,
    private val encoder: GifEncoder,
    private val file: File
) : Action {
    override fun run() {
        // Runs on the main thread after every frame has been encoded.
        owner.fragment.saveGIFComplete(encoder, file)
    }
}
