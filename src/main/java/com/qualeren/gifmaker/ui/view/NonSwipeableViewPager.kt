/*
 * Provides a ViewPager whose pages can change only from code, because every touch event is
 * ignored. At construction it uses reflection to replace ViewPager's private mScroller with a
 * scroller whose page animations always last 350 ms. If the field cannot be found or set, the
 * exception is printed and the default scroller stays in place.
 */
package com.qualeren.gifmaker.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

import androidx.viewpager.widget.ViewPager

class NonSwipeableViewPager : ViewPager {

    /**
     * Both constructors install the scroller, so the pager behaves the same when built in code or
     * inflated from XML.
     */
    constructor(context: Context) : super(context) {
        initScroller()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initScroller()
    }

    // Swap the pager's private scroller for one with a fixed scroll duration
    private fun initScroller() {
        try {
            // Depends on the private field name "mScroller"; if it is absent, the
            // NoSuchFieldException is caught below.
            val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            scrollerField.set(this, FixedDurationScroller(context))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Never allow swiping to switch between pages
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Never allow swiping to switch between pages
        return false
    }


    inner class FixedDurationScroller(context: Context) : Scroller(context, DecelerateInterpolator()) {
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // Ignores the requested duration, so every page change animates for 350 ms.
            super.startScroll(startX, startY, dx, dy, 350)
        }
    }
}
