package com.qualeren.gifmaker.ui.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

/**
 * The image that grows from a tapped cell to full screen and back. ObjectAnimator drives the four
 * properties by name ("imageWidth", "imageHeight", "imageX", "imageY"): the sizes go into the
 * layout params, the coordinates into x and y, which match window coordinates when the parent
 * covers the window from (0, 0).
 */
class ZoomImageView : AppCompatImageView {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    var imageWidth: Int = 0
        set(value) {
            field = value
            layoutParams?.let {
                it.width = value
                layoutParams = it
            }
        }

    var imageHeight: Int = 0
        set(value) {
            field = value
            layoutParams?.let {
                it.height = value
                layoutParams = it
            }
        }

    var imageX: Int = 0
        set(value) {
            field = value
            x = value.toFloat()
        }

    var imageY: Int = 0
        set(value) {
            field = value
            y = value.toFloat()
        }
}
