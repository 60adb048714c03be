/*
 * Small view and display helpers: visibility setters, inflation into a parent without attaching,
 * dp-to-pixel conversion by system density, rendering a view into a bitmap, and a fragment's
 * screen size in pixels.
 */
package com.qualeren.gifmaker.extension

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

fun View.beInvisible() {
    visibility = View.INVISIBLE
}

fun View.beVisible() {
    visibility = View.VISIBLE
}

fun View.beGone() {
    visibility = View.GONE
}

fun ViewGroup.inflate(layoutRes: Int): View {
    // Passing the parent with attach false applies its layout params without adding the view.
    return LayoutInflater.from(context).inflate(layoutRes, this, false)!!
}

/**
 * Truncates toward zero, e.g. 10 dp at density 2.75 gives 27.5, returned as 27.
 */
fun dp2px(dp: Float): Int {
    return (dp * Resources.getSystem().displayMetrics.density).toInt()
}

// Named apart on the JVM, since dp2px(Float) above has the same signature.
@JvmName("floatDp2px")
fun Float.dp2px(): Int {
    return (this * Resources.getSystem().displayMetrics.density).toInt()
}

fun View.getBitmapFromView(): Bitmap {
    // createBitmap throws when the view's width or height is zero, so the view must already be
    // measured and laid out.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    layout(left, top, right, bottom)
    draw(canvas)
    return bitmap
}

fun Fragment.screenWidth() = resources.displayMetrics.widthPixels

fun Fragment.screenHeight() = resources.displayMetrics.heightPixels
