package com.qualeren.gifmaker.tools

import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.TestHost
import com.qualeren.gifmaker.TestHost.top
import com.qualeren.gifmaker.extension.getAppFolderPath
import com.qualeren.gifmaker.model.Gif
import com.qualeren.gifmaker.model.Photo
import com.qualeren.gifmaker.ui.activity.MainActivity
import com.qualeren.gifmaker.ui.dialog.SaveDialog
import com.qualeren.gifmaker.ui.fragment.GifEditorFragment
import com.qualeren.gifmaker.ui.fragment.GifResultFragment
import com.qualeren.gifmaker.ui.fragment.MediaPickerFragment
import com.qualeren.gifmaker.ui.fragment.PhotoToGifFragment
import com.qualeren.gifmaker.ui.view.StickerView
import com.theartofdev.edmodo.cropper.CropImageView
import com.waynejo.androidndkgif.GifDecoder
import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The tool panels of fragment_maker, driven in the GIF editor; the other editors wire the same views the same way. */
@RunWith(RobolectricTestRunner::class)
class EditorToolsTest {

    /** A grey 320×240 GIF of [frames] frames at 5 fps, opened in the GIF editor as the picker opens it. */
    private fun openGifEditor(activity: MainActivity, frames: Int): GifEditorFragment {
        val gif = TestHost.ffmpeg("tools.gif", "-f", "lavfi", "-i", "color=c=gray:size=320x240:rate=5",
            "-frames:v", "$frames", index = false)
        activity.addFragmentGrowIn(GifEditorFragment.instance(Gif(path = gif.path), null),
            GifEditorFragment::class.java.name, GifEditorFragment::class.java.name)
        TestHost.idle()
        val editor = activity.top<GifEditorFragment>()!!
        TestHost.waitFor("frames") { editor.mBitmaps.size == frames && !editor.mLoadingDialog.isAdded }
        return editor
    }

    /** Clicks the view and lets its panel animation (300 ms) and the tool bar's click lockout pass. */
    private fun View.tap(id: Int) {
        findViewById<View>(id).performClick()
        settle()
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    private fun pressBack(activity: MainActivity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        settle()
    }

    /** A finger at (x, y) of this view, sent through its window so that views above it get it first. */
    private fun View.touch(action: Int, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        val at = IntArray(2).also { getLocationInWindow(it) }
        rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + x, at[1] + y, 0))
    }

    private fun RecyclerView.holder(position: Int) = findViewHolderForAdapterPosition(position)!!

    private fun isRed(pixel: Int) = Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80

    @Test
    fun toolsManageCropFilterStickerSpeedAndBackThenSaveWithTheSticker() {
        val activity = TestHost.start().get()
        val editor = openGifEditor(activity, 6)
        val root = editor.requireView()

        // Manage: a drag one row down in the 4-column grid moves frame 0 behind frame 4; remove takes one out.
        root.tap(R.id.tool_manage)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.sub_tool_manage).visibility)
        val grid = root.findViewById<RecyclerView>(R.id.rv_manage_image)
        val frames = editor.mBitmaps.toList()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback")
            .apply { isAccessible = true }.get(editor.mItemTouchHelper) as ItemTouchHelper.Callback
        assertTrue(callback.onMove(grid, grid.holder(0), grid.holder(4)))
        assertEquals(listOf(1, 2, 3, 4, 0, 5).map { frames[it] }, editor.mBitmaps)
        TestHost.idle()
        grid.holder(0).itemView.findViewById<View>(R.id.img_remove).performClick()
        TestHost.idle()
        assertEquals(listOf(2, 3, 4, 0, 5).map { frames[it] }, editor.mBitmaps)
        assertEquals("5", root.findViewById<TextView>(R.id.tvTotalFrame).text.toString())
        root.tap(R.id.img_close)
        assertEquals(View.INVISIBLE, root.findViewById<View>(R.id.sub_tool_manage).visibility)

        // Crop: each ratio button fits the rectangle to its ratio; cropping 1:1 crops every frame.
        root.tap(R.id.tool_crop)
        val crop = root.findViewById<CropImageView>(R.id.civ_main)
        assertEquals(View.VISIBLE, crop.visibility)
        for ((button, ratio) in listOf(R.id.img_crop_1_1 to 1.0, R.id.img_crop_3_4 to 0.75, R.id.img_crop_3_2 to 1.5,
                R.id.img_crop_16_9 to 16 / 9.0, R.id.tv_crop_free_style to 320 / 240.0, R.id.img_crop_1_1 to 1.0)) {
            root.tap(button)
            assertEquals(ratio, crop.cropRect.width() / crop.cropRect.height().toDouble(), 0.01)
        }
        root.findViewById<View>(R.id.tv_action_crop).performClick()
        TestHost.waitFor("crop") { crop.visibility == View.GONE }
        assertTrue(editor.mBitmaps.all { it.width == 240 && it.height == 240 })

        // Filter: the list shows its previews; a choice is set on the view and its adjuster acts on it.
        root.tap(R.id.tool_filter)
        val filters = root.findViewById<RecyclerView>(R.id.rv_filter)
        assertEquals(15, filters.adapter!!.itemCount)
        TestHost.waitFor("filter previews") {
            (filters.holder(0).itemView.findViewById<ImageView>(R.id.img_filter)).drawable != null
        }
        filters.holder(3).itemView.performClick()
        val brightness = root.findViewById<GPUImageView>(R.id.gpu_image_view).filter as GPUImageBrightnessFilter
        assertEquals(0.2f, brightness.brightness, 0.001f)
        editor.mFilterAdjuster!!.adjust(100)
        assertEquals(1f, brightness.brightness, 0.001f)
        // Back closes the open panel first.
        pressBack(activity)
        assertEquals(View.INVISIBLE, root.findViewById<View>(R.id.sub_tool_filter).visibility)

        // Sticker: one tab per pack; a chosen sticker appears, moves with a drag and is deleted with its corner.
        val container = root.findViewById<FrameLayout>(R.id.sticker_container)
        fun addSticker(): StickerView {
            root.tap(R.id.tool_sticker)
            val tabs = root.findViewById<TabLayout>(R.id.tl_sticker_group)
            assertEquals(listOf("Emoji"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
            val page = root.findViewById<ViewPager>(R.id.vpg_sticker).getChildAt(0) as RecyclerView
            val count = container.childCount
            page.holder(0).itemView.performClick()
            TestHost.waitFor("sticker") { container.childCount == count + 1 }
            settle()
            assertEquals(View.INVISIBLE, root.findViewById<View>(R.id.sub_tool_sticker).visibility)
            return container.getChildAt(count) as StickerView
        }
        val cx = container.width / 2f
        val cy = container.height / 2f
        val kept = addSticker()
        // A new 256 px sticker is centred, under the 128 px play button; held by its upper right part, beside the
        // button and clear of its corner handles.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.img_play_gif).visibility)
        container.touch(MotionEvent.ACTION_DOWN, cx + 96, cy - 96)
        container.touch(MotionEvent.ACTION_MOVE, cx + 336, cy - 96)
        container.touch(MotionEvent.ACTION_UP, cx + 336, cy - 96)
        addSticker()
        // Its delete corner is its top-left.
        container.touch(MotionEvent.ACTION_DOWN, cx - 128, cy - 128)
        container.touch(MotionEvent.ACTION_UP, cx - 128, cy - 128)
        assertEquals(listOf(kept), editor.mStickerViews)
        assertEquals(1, container.childCount)

        // Speed: 5 fps on the speed bar is 200 ms a frame.
        root.tap(R.id.tool_adjust)
        root.tap(R.id.adjust_speed)
        val speed = root.findViewById<SeekBar>(R.id.sbSpeed)
        speed.progress = 40
        editor.onStopTrackingTouch(speed)
        assertEquals("5 fps", root.findViewById<TextView>(R.id.tvFPS).text.toString())
        root.tap(R.id.tool_adjust)

        // With no panel open, back asks whether to save; Yes offers the cropped size.
        pressBack(activity)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Do you want to save?", ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.idle()
        val save = ShadowDialog.getLatestDialog() as SaveDialog
        assertEquals("240 x 240", save.findViewById<TextView>(R.id.tv_resolution).text.toString())
        save.findViewById<View>(R.id.tv_save).performClick()
        TestHost.waitFor("GIF result") { activity.top<GifResultFragment>() != null }

        // Every saved frame holds the red sticker where it was moved to (80 px right of the centre at 1/3 scale),
        // none where the deleted one was, and the chosen delay.
        val saved = File(getAppFolderPath()).listFiles { f -> f.name.endsWith(".gif") }!!.single()
        val iterator = GifDecoder().loadUsingIterator(saved.path)
        val out = iterator.asSequence().toList()
        iterator.close()
        assertEquals(5, out.size)
        for (frame in out) {
            assertEquals(200, frame.delayMs)
            assertTrue(isRed(frame.bitmap.getPixel(200, 120)))
            assertFalse(isRed(frame.bitmap.getPixel(120, 120)))
        }
    }

    @Test
    fun addOpensThePhotoPickerWhoseNextOpensAPhotoEditorWhoseAddOpensNothing() {
        val activity = TestHost.start().get()
        val photo = TestHost.photo("DCIM/a/added.jpg", Color.RED)
        val root = openGifEditor(activity, 2).requireView()
        root.tap(R.id.tool_manage)
        root.tap(R.id.tv_add)
        val picker = activity.top<MediaPickerFragment>()!!.requireView()
        val grid = picker.findViewById<RecyclerView>(R.id.rv_photo)
        settle()
        // The sub-header, then the photo.
        grid.holder(1).itemView.performClick()
        picker.tap(R.id.img_next)
        assertNull(activity.top<MediaPickerFragment>())
        val editor = activity.top<PhotoToGifFragment>()!!
        assertEquals(listOf(photo.path), editor.requireArguments().getParcelableArrayList<Photo>("images")!!.map { it.path })
        TestHost.waitFor("photo frames") { editor.mBitmaps.size == 1 && !editor.mLoadingDialog.isAdded }
        editor.requireView().tap(R.id.tool_manage)
        editor.requireView().tap(R.id.tv_add)
        assertNull(activity.top<MediaPickerFragment>())
    }

    @Test
    fun playbackOrderFollowsTheDirectionAndTheLastFrameCannotBeRemoved() {
        val activity = TestHost.start().get()
        val editor = openGifEditor(activity, 4)
        val root = editor.requireView()
        val frame = root.findViewById<SeekBar>(R.id.sbFrame)
        // The frames shown by play, one per frame delay, until the preview is tapped to pause.
        fun played(ticks: Int): List<Int> {
            root.findViewById<View>(R.id.img_play_gif).performClick()
            TestHost.idle()
            val shown = listOf(frame.progress) + (1 until ticks).map {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(editor.mTimeToNextFrame))
                frame.progress
            }
            root.findViewById<View>(R.id.gpu_image_view).performClick()
            return shown
        }
        root.tap(R.id.tool_adjust)
        root.tap(R.id.adjust_direction)
        root.tap(R.id.img_backward)
        assertEquals(listOf(3, 2, 1, 0, 3), played(5))
        root.tap(R.id.img_loop)
        assertEquals(listOf(0, 1, 2, 3, 2, 1, 0, 1), played(8))
        root.tap(R.id.img_forward)
        assertEquals(listOf(0, 1, 2, 3, 0), played(5))

        root.tap(R.id.tool_manage)
        val grid = root.findViewById<RecyclerView>(R.id.rv_manage_image)
        repeat(4) {
            grid.holder(0).itemView.findViewById<View>(R.id.img_remove).performClick()
            settle()
        }
        assertEquals(1, editor.mBitmaps.size)
        assertEquals("Can't remove", ShadowToast.getTextOfLatestToast())
        assertEquals("1", root.findViewById<TextView>(R.id.tvTotalFrame).text.toString())
    }
}
