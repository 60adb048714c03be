/*
 * Shows five tool buttons, each an icon with a label, and reports taps to a listener. Each
 * accepted click calls the listener first, then toggles the highlight, then records the tool in
 * currentIndex. Whether a tool is selected is read from its label's text color, not from
 * currentIndex. One canClick flag is shared by all five buttons, so a tap on any tool locks out
 * taps on every tool for 300 ms.
 */
package com.qualeren.gifmaker.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.qualeren.gifmaker.R

class ToolsView : FrameLayout {

    /**
     * All three constructors call init() in their bodies, which run after the property
     * initializers below, so the lists already exist when init() fills them.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Parallel lists: position i in imgArr and tvArr is the same tool, and i must match the
     * companion constants.
     */
    private val imgArr = mutableListOf<AppCompatImageView>()
    private val tvArr = mutableListOf<TextView>()
    /**
     * Stays -1 until the first accepted click, then holds the last tool tapped, including a tap
     * that deselected it.
     */
    private var currentIndex = -1
    // Blocks further taps for 300 ms after a tool is clicked
    private var canClick = true

    private var colorSelected = 0
    private var colorUnSelected = 0

    private fun init() {
        // Attaching to this view lets the findViewById calls below find the inflated children.
        LayoutInflater.from(context).inflate(R.layout.layout_tool, this, true)

        // The add order sets each tool's index, so it must match MANAGE through ADJUST and the
        // tvArr order below.
        imgArr.add(this.findViewById(R.id.img_manage))
        imgArr.add(this.findViewById(R.id.img_crop))
        imgArr.add(this.findViewById(R.id.img_filter))
        imgArr.add(this.findViewById(R.id.img_sticker))
        imgArr.add(this.findViewById(R.id.img_adjust))

        tvArr.add(this.findViewById(R.id.tv_manage))
        tvArr.add(this.findViewById(R.id.tv_crop))
        tvArr.add(this.findViewById(R.id.tv_filter))
        tvArr.add(this.findViewById(R.id.tv_sticker))
        tvArr.add(this.findViewById(R.id.tv_adjust))

        // These two colors also serve as the selection state (see toggleTool), so they must
        // differ or a selected tool can never be told apart.
        colorSelected = ContextCompat.getColor(context, R.color.colorItemToolsViewSelected)
        colorUnSelected = ContextCompat.getColor(context, R.color.colorItemToolsViewUnSelected)

        initActions()

    }

    /**
     * Stays null until set, and clicks still toggle highlights without it.
     */
    private var listener: OnToolsViewClickListener? = null

    fun setToolsViewClickListener(listener: OnToolsViewClickListener) {
        this.listener = listener
    }

    private fun initActions() {
        findViewById<LinearLayout>(R.id.tool_manage).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                if (canClick) {
                    canClick = false
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            canClick = true
                        }
                    }, 300)
                    // The listener runs before toggleTool, so during the callback the colors still
                    // show the previous selection.
                    listener?.onManage()
                    toggleTool(MANAGE)
                    currentIndex = MANAGE
                }
            }
        })

        findViewById<LinearLayout>(R.id.tool_crop).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                if (canClick) {
                    canClick = false
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            canClick = true

                        }
                    }, 300)
                    listener?.onCrop()
                    toggleTool(CROP)
                    currentIndex = CROP
                }
            }
        })
        findViewById<LinearLayout>(R.id.tool_filter).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                if (canClick) {
                    canClick = false
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            canClick = true
                        }
                    }, 300)
                    listener?.onFilter()
                    toggleTool(FILTER)
                    currentIndex = FILTER
                }
            }
        })
        findViewById<LinearLayout>(R.id.tool_sticker).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                if (canClick) {
                    canClick = false
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            canClick = true
                        }
                    }, 300)
                    listener?.onSticker()
                    toggleTool(STICKER)
                    currentIndex = STICKER
                }
            }
        })

        findViewById<LinearLayout>(R.id.tool_adjust).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                if (canClick) {
                    canClick = false
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            canClick = true
                        }
                    }, 300)
                    listener?.onAdjust()
                    toggleTool(ADJUST)
                    currentIndex = ADJUST
                }
            }
        })
    }

    // Toggles the tool at index; selecting it deselects all others
    private fun toggleTool(index: Int) {
        // For example, if FILTER is selected and CROP is tapped, CROP's label is not
        // colorSelected, so CROP is highlighted and FILTER is cleared. Tapping CROP again matches
        // colorSelected, so only CROP is cleared and no tool stays selected.
        if (tvArr.get(index).currentTextColor == colorSelected) {
            setColorItem(imgArr.get(index), tvArr.get(index), colorUnSelected)
        } else {
            setColorItem(imgArr.get(index), tvArr.get(index), colorSelected)
            // The loop is bounded by imgArr.size and also indexes tvArr, so the two lists must
            // stay the same length.
            for (i in 0..imgArr.size - 1) {
                if (index != i) {
                    setColorItem(imgArr.get(i), tvArr.get(i), colorUnSelected)
                }
            }
        }

    }

    /**
     * Clears only the highlight. currentIndex is left as it is, and an index outside 0..4 throws
     * from the list lookup.
     */
    fun unselectTool(index : Int){
        setColorItem(imgArr.get(index), tvArr.get(index), colorUnSelected)
    }


    /**
     * The icon is tinted with the same color as the label, so both always show the same state.
     */
    private fun setColorItem(icon: AppCompatImageView, label: TextView, color: Int) {
        icon.setColorFilter(color)
        label.setTextColor(color)
    }

    /**
     * Each accepted tap on a tool calls its method, whether that tap selects the tool or deselects
     * it.
     */
    public interface OnToolsViewClickListener {
        fun onManage()
        fun onCrop()
        fun onFilter()
        fun onSticker()
        fun onAdjust()
    }

    companion object {
        /**
         * These are positions in imgArr and tvArr, and unselectTool takes the same values.
         */
        const val MANAGE = 0
        const val CROP = 1
        const val FILTER = 2
        const val STICKER = 3
        const val ADJUST = 4
    }
}
