/*
 * Shows the progress drawable spinning one full turn about its center every 800 ms, repeating
 * without end, as soon as the view is constructed. The FastOutSlowIn interpolator eases each turn,
 * and each instance picks its spin direction at random.
 */
package com.qualeren.gifmaker.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.RotateAnimation

import androidx.appcompat.widget.AppCompatImageView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.qualeren.gifmaker.R

import kotlin.random.Random

class ProgressImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    init {
        setImageResource(R.drawable.progress)
        // For example, true gives 0 to 360 degrees (clockwise), and false gives 360 to 0
        // (counterclockwise).
        val fromDegree = if (Random.nextBoolean()) 0f else 360f
        val toDegree = if (fromDegree == 0f) 360f else 0f
        val rotateAnimation = RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 800
            repeatCount = Animation.INFINITE
            interpolator = FastOutSlowInInterpolator()
        }
        startAnimation(rotateAnimation)
    }
}
