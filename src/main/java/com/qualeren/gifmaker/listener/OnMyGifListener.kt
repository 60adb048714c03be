/*
 * Callbacks for clicking or deleting a Gif at a position, and for edits.
 */
package com.qualeren.gifmaker.listener

import com.qualeren.gifmaker.model.Gif

interface OnMyGifListener {
    fun onClick(position: Int, gif:Gif)
    fun onDelete(position: Int)
    fun onEdited()
}
