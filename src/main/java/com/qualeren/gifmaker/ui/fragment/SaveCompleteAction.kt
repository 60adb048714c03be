/*
 * Runs once every frame has been encoded, passing the encoder and output file to the fragment's
 * saveGIFComplete.
 */
package com.qualeren.gifmaker.ui.fragment

import com.waynejo.androidndkgif.GifEncoder

import io.reactivex.functions.Action

import java.io.File

class SaveCompleteAction(private val task: SaveGifTask, private val encoder: GifEncoder, private val file: File) : Action {
    override fun run() {
        task.fragment.saveGIFComplete(encoder, file)
    }

}
