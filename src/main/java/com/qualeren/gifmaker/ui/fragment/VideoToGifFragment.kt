/*
 * Lets the user edit a list of frames decoded from a video range, play them back and export them
 * as a GIF or a video. onViewCreated reads the path and range arguments and starts background
 * setup. Decoded frames stream from getBitmapObservable into getBitmapObserver, which fills
 * mBitmaps and then calls decodeSuccessful, or defers that call to onResume while the fragment is
 * off screen. Playback is a self-reposting Runnable that moves the sbFrame seek bar;
 * onProgressChanged then draws the frame, so the seek bar is the single path to the display. Tool
 * panels slide on ObjectAnimators that pause halfway to stay open and resume to close, while
 * mBitmaps, mCurrentBitmap and resizeWidth/resizeHeight are shared by playback, crop, manage and
 * save.
 */
package com.qualeren.gifmaker.ui.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.SeekBar

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.flurry.android.FlurryAgent
import com.theartofdev.edmodo.cropper.CropImageView
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.adapter.ManageImageAdapter
import com.qualeren.gifmaker.base.BaseFragment
import com.qualeren.gifmaker.extension.beGone
import com.qualeren.gifmaker.extension.beInvisible
import com.qualeren.gifmaker.extension.beVisible
import com.qualeren.gifmaker.extension.dp2px
import com.qualeren.gifmaker.extension.getBitmapFromView
import com.qualeren.gifmaker.extension.getTempFolderPath
import com.qualeren.gifmaker.extension.loadBitmapUsingGlide
import com.qualeren.gifmaker.extension.scanFile
import com.qualeren.gifmaker.listener.OnManageItemListener
import com.qualeren.gifmaker.ui.dialog.LoadingDialog
import com.qualeren.gifmaker.ui.dialog.SaveDialog
import com.qualeren.gifmaker.ui.view.StickerView
import com.qualeren.gifmaker.ui.view.ToolsView
import com.qualeren.gifmaker.util.GPUImageFilterTools
import com.qualeren.gifmaker.util.VideoEndec
import com.waynejo.androidndkgif.GifEncoder

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver

import java.io.File

import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter

import kotlinx.android.synthetic.main.fragment_maker.*

import kotlin.math.roundToInt
import kotlin.math.roundToLong

class VideoToGifFragment : BaseFragment(), OnManageItemListener, ToolsView.OnToolsViewClickListener,
    SeekBar.OnSeekBarChangeListener, Animator.AnimatorListener, CropImageView.OnCropImageCompleteListener {
    var h = 0
    /**
     * Set by the decode observer's onComplete when the fragment is off screen; onResume then
     * clears it and runs decodeSuccessful, so UI updates after decoding happen only while visible.
     */
    private var isDecoded = false
    /**
     * Guards mRunnable against being posted twice: resumeGIF posts only when this is false, so the
     * handler never holds two chains that would step two frames per tick.
     */
    private var isGifRunning = false
    /**
     * Checked in onResume: when true, the loading dialog is dismissed and this fragment is
     * removed.
     */
    var isSaved = false
    /**
     * Both adjust animators are created on the first click of their button, because the distance
     * they move is read from the button's x position at that time.
     */
    private var mAnimAdjustDirection: ObjectAnimator? = null
    private var mAnimAdjustSpeed: ObjectAnimator? = null
    /**
     * Expected frame total, set in getBitmapObservable and used as the denominator of the decode
     * progress in onNext.
     */
    private var mBitmapCount = 0
    /**
     * Index into mBitmaps. During playback the runnable first writes it to sbFrame and then
     * advances it, so between ticks it points one past the frame on screen.
     */
    private var mCurrentBitmap = 0
    private var mCurrentSticker: StickerView? = null
    /**
     * Assigned in onViewCreated after initActions; only the adjust click handlers read it, and
     * those cannot fire before onViewCreated returns.
     */
    private lateinit var mFadeInFromLeft: Animation
    /**
     * Stays null until the background task in onViewCreated has run.
     */
    var mFilterAdjuster: GPUImageFilterTools.FilterAdjuster? = null
    private var mHandler: Handler? = null
    lateinit var mItemTouchHelper: ItemTouchHelper
    var mManageImageAdapter: ManageImageAdapter? = null
    var mProgress = 0
    private var mRunnable: Runnable? = null
    /**
     * Size offered as the default export resolution. resizeBitmap grows it to the largest scaled
     * frame, onCropImageComplete replaces it with the crop rectangle, and showSaveDialog caps the
     * width at 480.
     */
    var resizeHeight = 0
    var resizeWidth = 0
    var w = 0
    /**
     * The frame list that playback, crop, manage, filter preview and export all read and write.
     */
    val mBitmaps: MutableList<Bitmap> = ArrayList()
    /**
     * Milliseconds between playback frames; 1000 gives 1 fps. onStopTrackingTouch derives it from
     * sbSpeed, for example progress 40 gives 1000 / 5 = 200 ms.
     */
    var mTimeToNextFrame = 1000L
    /**
     * One of DIRECT_FORWARD, DIRECT_BACKWARD or DIRECT_LOOP; the playback runnable reads it on
     * every tick.
     */
    var mDirection = DIRECT_FORWARD
    /**
     * In loop mode, 1 means stepping forward and 2 means stepping backward.
     */
    private var mSubDirect = 1
    var mStickerViews = ArrayList<StickerView>()
    /**
     * Travel distances for the panel animators: 56dp for the short panels and the frame control,
     * 256dp for the manage and sticker panels.
     */
    private var mDimenSubToolHeight56 = dp2px(56f).toFloat()
    private var mDimenSubToolHeight256 = dp2px(256f).toFloat()

    /**
     * Raises the frame control by 56dp. Like every panel animator here it repeats once in REVERSE
     * mode: onAnimationRepeat pauses it at the top, and resume() plays the reverse half back to 0.
     * It is lazy because the view exists only after the layout is inflated.
     */
    private val mAnimFrameControl by lazy {
        ObjectAnimator.ofFloat(layout_frame_control, "translationY", 0f, -mDimenSubToolHeight56).apply {
            duration = 300
            repeatCount = 1
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addListener(this@VideoToGifFragment)
        }
    }

    /**
     * Slides the manage panel up from 256dp below; onAnimationStart shows view_overlay, and
     * onAnimationEnd, after the reverse half, hides the panel and the overlay.
     */
    private val mAnimSubManage by lazy {
        ObjectAnimator.ofFloat(sub_tool_manage, "translationY", mDimenSubToolHeight256, 0f).apply {
            duration = 300
            repeatCount = 1
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addListener(this@VideoToGifFragment)
        }
    }

    /**
     * Crop, filter and adjust panels use the same pattern over 56dp; onAnimationEnd makes each
     * panel invisible, which is the state the onCrop, onFilter and onAdjust toggles test for.
     */
    private val mAnimSubCrop by lazy {
        ObjectAnimator.ofFloat(sub_tool_crop, "translationY", mDimenSubToolHeight56, 0f).apply {
            duration = 300
            repeatCount = 1
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addListener(this@VideoToGifFragment)
        }
    }

    private val mAnimSubFilter by lazy {
        ObjectAnimator.ofFloat(sub_tool_filter, "translationY", mDimenSubToolHeight56, 0f).apply {
            duration = 300
            repeatCount = 1
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addListener(this@VideoToGifFragment)
        }
    }

    private val mAnimSubAdjust by lazy {
        ObjectAnimator.ofFloat(sub_tool_adjust, "translationY", mDimenSubToolHeight56, 0f).apply {
            duration = 300
            repeatCount = 1
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addListener(this@VideoToGifFragment)
        }
    }

    /**
     * Sticker panel animator, 256dp like the manage panel, and it also shows and hides
     * view_overlay.
     */
    val mAnimSubSticker by lazy {
        ObjectAnimator.ofFloat(sub_tool_sticker, "translationY", mDimenSubToolHeight256, 0f).apply {
            duration = 300
            repeatCount = 1
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addListener(this@VideoToGifFragment)
        }
    }

    /**
     * One dialog instance shows progress for both decoding and saving.
     */
    val mLoadingDialog = LoadingDialog()
    /**
     * Cleared in onPause and set in onResume; the decode observer reads it to decide whether to
     * update the UI now or defer.
     */
    var isOnScreen = true
    /**
     * Cleared in onDestroy.
     */
    val mDisposable = CompositeDisposable()

    // Leaves the screen when decoding or saving fails
    val mTimer by lazy(VideoToGifTimerInitializer(this))

    override fun onAnimationCancel(animation: Animator?) {}

    /**
     * With repeatCount 1 in REVERSE mode, this fires once when the forward half ends. Pausing
     * there keeps the panel or button in its moved position, and a later resume() plays only the
     * reverse half. Checking whether the animator is paused is how the rest of the code tells that
     * a panel is open.
     */
    override fun onAnimationRepeat(animation: Animator?) {
        when (animation) {
            mAnimAdjustSpeed -> {
                mAnimAdjustSpeed?.pause()
            }
            mAnimAdjustDirection -> {
                mAnimAdjustDirection?.pause()
            }
            mAnimSubManage -> {
                mAnimSubManage.pause()
            }
            mAnimSubCrop -> {
                mAnimSubCrop.pause()
            }
            mAnimSubFilter -> {
                mAnimSubFilter.pause()
            }
            mAnimSubSticker -> {
                mAnimSubSticker.pause()
            }
            mAnimSubAdjust -> {
                mAnimSubAdjust.pause()
            }
            mAnimFrameControl -> {
                mAnimFrameControl.pause()
            }
        }
    }

    /**
     * Reached only after the reverse half has finished, so each panel ends invisible. The frame
     * control and adjust buttons have no branch because their translation is already back at 0.
     */
    override fun onAnimationEnd(animation: Animator?) {
        when (animation) {
            mAnimSubManage -> {
                sub_tool_manage.beInvisible()
                view_overlay.beGone()
            }
            mAnimSubCrop -> {
                sub_tool_crop.beInvisible()
            }
            mAnimSubAdjust -> {
                sub_tool_adjust.beInvisible()
            }
            mAnimSubSticker -> {
                sub_tool_sticker.beInvisible()
                view_overlay.beGone()
            }
            mAnimSubFilter -> {
                sub_tool_filter.beInvisible()
            }
        }
    }

    /**
     * The overlay appears only under the manage and sticker panels, so a tap outside those two
     * panels closes them through view_overlay's click handler.
     */
    override fun onAnimationStart(animation: Animator?) {
        when (animation) {
            mAnimSubManage -> {
                view_overlay.beVisible()
            }
            mAnimSubSticker -> {
                view_overlay.beVisible()
            }
        }
    }

    override fun layout(): Int = R.layout.fragment_maker

    /**
     * Click handlers are wired before the background setup tasks start. The filter adjuster starts
     * as a brightness filter of 0.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_title.text = getString(R.string.editor)
        img_right.beVisible()
        gpu_image_view.scaleType = GPUImage.ScaleType.CENTER_INSIDE
        gpu_image_view.setBackgroundColor(255f, 255f, 255f)
        initActions()
        ensureBackgroundThread(VideoToGifManageImageSetup(this))
        ensureBackgroundThread(LoadFiltersAction(this))
        ensureBackgroundThread(LoadStickersAction(this))
        ensureBackgroundThread {
            mFilterAdjuster = GPUImageFilterTools.FilterAdjuster(GPUImageBrightnessFilter(0f))
        }

        mFadeInFromLeft = AnimationUtils.loadAnimation(activity, R.anim.fade_in_from_left)

        // Handler() with no argument binds to the looper of the calling thread, which is the main
        // thread here, so every playback tick runs on the UI thread.
        mHandler = Handler()
        // The runnable reposts itself first, so the next tick stays scheduled on every branch.
        // Writing sbFrame.progress fires onProgressChanged, which draws the frame; the index is
        // advanced afterwards.
        mRunnable = Runnable {
            mHandler?.postDelayed(mRunnable!!, mTimeToNextFrame)
            sbFrame?.progress = mCurrentBitmap
            // Backward with 5 frames steps 4, 3, 2, 1, 0; the index then becomes -1 and wraps to
            // 4.
            when (mDirection) {
                DIRECT_BACKWARD -> {
                    mCurrentBitmap--
                    if (mCurrentBitmap == -1) {
                        mCurrentBitmap = mBitmaps.size - 1
                    }
                }
                DIRECT_LOOP -> {
                    // Loop mode ping-pongs. With 5 frames it steps up until the index reaches 4,
                    // then switches mSubDirect to 2 and steps down until it reaches 0, then
                    // switches back to 1.
                    if (mSubDirect == 1) {
                        mCurrentBitmap++
                        if (mCurrentBitmap == mBitmaps.size - 1) {
                            mCurrentBitmap = mBitmaps.size - 1
                            mSubDirect = 2
                        }
                    } else {
                        mCurrentBitmap--
                        if (mCurrentBitmap == 0) {
                            mCurrentBitmap = 0
                            mSubDirect = 1
                        }
                    }
                }
                else -> {
                    // Forward mode wraps to 0 once the index reaches the list size.
                    mCurrentBitmap++
                    if (mCurrentBitmap == mBitmaps.size) {
                        mCurrentBitmap = 0
                    }
                }
            }
        }

        // Start defaults to 0 and end to 3000 when absent, and the layout listener is registered
        // only when a path was passed.
        arguments?.let { bundle ->
            val start = bundle.getLong(KEY_START, 0)
            val end = bundle.getLong(KEY_END, 3000)
            bundle.getString(KEY_PATH)?.let { path ->
                gpu_image_view.viewTreeObserver.addOnGlobalLayoutListener(VideoToGifLayoutListener(path, start, end, this))
            }
        }
    }

    private fun initActions() {
        // Installs the back-key handling on the fragment's root view.
        onBackPress()
        img_left.setOnClickListener {
            pauseGIF()
            showConfirmBackDialog()
        }

        // Playback is paused before the save dialog so mCurrentBitmap stops changing, because
        // saving reads it for the cover image.
        img_right.setOnClickListener {
            pauseGIF()
            showSaveDialog()
        }

        gpu_image_view.setOnClickListener {
            pauseGIF()
        }

        img_play_gif.setOnClickListener {
            resumeGIF()
        }

        tools_view.setToolsViewClickListener(this)

        // Resuming the paused manage animator plays its reverse half, which slides the panel out.
        img_close.setOnClickListener {
            tools_view.unselectTool(ToolsView.MANAGE)
            mAnimSubManage.resume()
        }

        tv_add.setOnClickListener {
            mainActivity.addFragmentGrowIn(
                MediaPickerFragment.instance(MediaPickerFragment.TYPE_IMAGE),
                MediaPickerFragment::class.java.name,
                MediaPickerFragment::class.java.name
            )
        }

        // Opening moves the speed button left by its own x, hides the direction button and fades
        // in the speed controls. The animator is built on the first click and restarted with
        // start() afterwards. Closing resumes the paused animator back to 0 and restores the
        // direction button.
        adjust_speed.setOnClickListener {
            if (layout_speed_control.visibility == View.GONE) {
                if (mAnimAdjustSpeed == null) {
                    mAnimAdjustSpeed = ObjectAnimator.ofFloat(it, "translationX", 0f, -adjust_speed.x)
                    mAnimAdjustSpeed?.run {
                        duration = 300
                        repeatCount = 1
                        repeatMode = ObjectAnimator.REVERSE
                        addListener(this@VideoToGifFragment)
                        start()
                    }
                    adjust_direction.beInvisible()
                    layout_speed_control.run {
                        beVisible()
                        startAnimation(mFadeInFromLeft)
                    }
                } else {
                    mAnimAdjustSpeed?.start()
                    adjust_direction.beInvisible()
                    layout_speed_control.run {
                        beVisible()
                        startAnimation(mFadeInFromLeft)
                    }
                }
            } else {
                mAnimAdjustSpeed?.resume()
                layout_speed_control.beGone()
                adjust_direction.beVisible()
            }
        }

        sbSpeed.setOnSeekBarChangeListener(this)

        // Mirrors the speed toggle for the direction controls and hides the speed button while
        // open.
        adjust_direction.setOnClickListener {
            if (layout_direction_control.visibility == View.GONE) {
                if (mAnimAdjustDirection == null) {
                    mAnimAdjustDirection = ObjectAnimator.ofFloat(it, "translationX", 0f, -adjust_direction.x)
                    mAnimAdjustDirection?.run {
                        duration = 300
                        repeatCount = 1
                        repeatMode = ObjectAnimator.REVERSE
                        addListener(this@VideoToGifFragment)
                        start()
                    }
                    adjust_speed.beInvisible()
                    layout_direction_control.run {
                        beVisible()
                        startAnimation(mFadeInFromLeft)
                    }
                } else {
                    mAnimAdjustDirection?.start()
                    adjust_speed.beInvisible()
                    layout_direction_control.run {
                        beVisible()
                        startAnimation(mFadeInFromLeft)
                    }
                }
            } else {
                mAnimAdjustDirection?.resume()
                layout_direction_control.beGone()
                adjust_speed.beVisible()
            }
        }
        // Backward playback starts from the last frame, and loop and forward start from frame 0.
        // Each handler needs at least one frame in mBitmaps. deleteImage is called before setImage
        // so the GPU view holds only the new frame.
        img_backward.setOnClickListener {
            img_backward.setImageResource(R.drawable.direct_backward_on)
            img_forward.setImageResource(R.drawable.direct_forward_off)
            img_loop.setImageResource(R.drawable.direct_loop_off)
            mDirection = DIRECT_BACKWARD
            mCurrentBitmap = mBitmaps.size - 1
            sbFrame.progress = mCurrentBitmap
            gpu_image_view.gpuImage.deleteImage()
            gpu_image_view.setImage(mBitmaps[mCurrentBitmap])
        }
        img_loop.setOnClickListener {
            img_backward.setImageResource(R.drawable.direct_backward_off)
            img_forward.setImageResource(R.drawable.direct_forward_off)
            img_loop.setImageResource(R.drawable.direct_loop_on)
            mDirection = DIRECT_LOOP
            // mSubDirect is reset so a loop always begins by stepping forward.
            mSubDirect = 1
            mCurrentBitmap = 0
            sbFrame.progress = mCurrentBitmap
            gpu_image_view.gpuImage.deleteImage()
            gpu_image_view.setImage(mBitmaps[mCurrentBitmap])
        }
        img_forward.setOnClickListener {
            img_backward.setImageResource(R.drawable.direct_backward_off)
            img_forward.setImageResource(R.drawable.direct_forward_on)
            img_loop.setImageResource(R.drawable.direct_loop_off)
            mDirection = DIRECT_FORWARD
            mCurrentBitmap = 0
            sbFrame.progress = mCurrentBitmap
            gpu_image_view.gpuImage.deleteImage()
            gpu_image_view.setImage(mBitmaps[mCurrentBitmap])
        }

        // Init Crop
        img_crop_1_1.setOnClickListener {
            // Ratio buttons lock the crop frame to a fixed aspect; free style unlocks it and
            // clears the ratio.
            civ_main.setFixedAspectRatio(true)
            civ_main.setAspectRatio(1, 1)
        }
        img_crop_3_4.setOnClickListener {
            civ_main.setFixedAspectRatio(true)
            civ_main.setAspectRatio(3, 4)
        }
        tv_crop_free_style.setOnClickListener {
            civ_main.setFixedAspectRatio(false)
            civ_main.clearAspectRatio()
        }
        img_crop_3_2.setOnClickListener {
            civ_main.setFixedAspectRatio(true)
            civ_main.setAspectRatio(3, 2)
        }
        img_crop_16_9.setOnClickListener {
            civ_main.setFixedAspectRatio(true)
            civ_main.setAspectRatio(16, 9)
        }
        // The crop runs asynchronously, and its result arrives in onCropImageComplete because
        // onCrop registers this fragment as the listener.
        tv_action_crop.setOnClickListener { civ_main.getCroppedImageAsync() }
        // Leaving crop reverses both the crop panel and the frame control animators, then hides
        // and clears the crop view.
        tv_action_exit.setOnClickListener {
            mAnimSubCrop.resume()
            mAnimFrameControl.resume()
            img_play_gif.beVisible()
            civ_main.beGone()
            civ_main.clearImage()
            toolbar_crop.beGone()
            tools_view.unselectTool(ToolsView.CROP)
        }

        // Init Sticker
        img_close_sticker.setOnClickListener {
            tools_view.unselectTool(ToolsView.STICKER)
            mAnimSubSticker.resume()
        }

        // At most one of these two animators is paused at a time, because opening either panel
        // resumes the other one.
        view_overlay.setOnClickListener {
            if (mAnimSubManage.isPaused) {
                mAnimSubManage.resume()
                tools_view.unselectTool(ToolsView.MANAGE)
            } else if (mAnimSubSticker.isPaused) {
                mAnimSubSticker.resume()
                tools_view.unselectTool(ToolsView.STICKER)
            }
        }
    }

    /**
     * The root view must be focusable in touch mode and hold focus, or it receives no key events.
     */
    private fun onBackPress() {
        view?.let {
            it.isFocusableInTouchMode = true
            it.requestFocus()
            // Only a back-key release is consumed. The first open panel in this fixed order is
            // closed; with no panel open, the save prompt is shown instead.
            it.setOnKeyListener { _, keyCode, event ->
                return@setOnKeyListener if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    when {
                        mAnimSubManage.isPaused -> {
                            mAnimSubManage.resume()
                            tools_view.unselectTool(ToolsView.MANAGE)
                        }
                        mAnimSubCrop.isPaused -> {
                            mAnimSubCrop.resume()
                            mAnimFrameControl.resume()
                            tools_view.unselectTool(ToolsView.CROP)
                            img_play_gif.beVisible()
                            civ_main.beGone()
                            civ_main.clearImage()
                            toolbar_crop.beGone()
                        }
                        mAnimSubFilter.isPaused -> {
                            mAnimSubFilter.resume()
                            mAnimFrameControl.resume()
                            tools_view.unselectTool(ToolsView.FILTER)
                        }
                        mAnimSubSticker.isPaused -> {
                            mAnimSubSticker.resume()
                            tools_view.unselectTool(ToolsView.STICKER)
                        }
                        mAnimSubAdjust.isPaused -> {
                            mAnimSubAdjust.resume()
                            mAnimFrameControl.resume()
                            tools_view.unselectTool(ToolsView.ADJUST)
                        }
                        else -> showConfirmBackDialog()
                    }
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * removeCallbacks drops the pending tick, so playback stops on the frame already shown.
     */
    private fun pauseGIF() {
        if (isGifRunning) {
            isGifRunning = false
            mHandler?.removeCallbacks(mRunnable!!)
            img_play_gif.beVisible()
        }
    }

    /**
     * post() runs the first tick on the next loop pass, not after a full frame interval.
     */
    private fun resumeGIF() {
        if (!isGifRunning) {
            isGifRunning = true
            mHandler?.post(mRunnable!!)
            img_play_gif.beGone()
        }
    }

    /**
     * Deleting a sticker removes it from both the tracking list and the container. The new sticker
     * becomes the one in edit mode.
     */
    fun addStickerView(bitmap: Bitmap) {
        val stickerView = StickerView(activity!!)
        stickerView.setBitmap(bitmap)
        stickerView.setOperationListener(object : StickerView.OperationListener {
            override fun onDeleteClick() {
                mStickerViews.remove(stickerView)
                sticker_container.removeView(stickerView)
            }

            override fun onEdit(stickerView: StickerView) {
                mCurrentSticker?.setInEdit(false)
                mCurrentSticker = stickerView
                mCurrentSticker?.setInEdit(true)
            }
        })
        sticker_container.addView(stickerView)
        mStickerViews.add(stickerView)
        setCurrentEdit(stickerView)
    }

    /**
     * Only one sticker is in edit mode at a time: the previous one is switched off first.
     */
    private fun setCurrentEdit(stickerView: StickerView) {
        if (mCurrentSticker != null) {
            mCurrentSticker?.setInEdit(false)
        }
        mCurrentSticker = stickerView
        mCurrentSticker?.setInEdit(true)
    }

    /**
     * Hides only the crop view and its toolbar; callers resume animators and unselect the tool
     * themselves.
     */
    private fun exitCropMode() {
        toolbar_crop.beGone()
        civ_main.beGone()
        civ_main.clearImage()
    }

    /**
     * Fits the source inside the destination box while keeping its aspect ratio. A 1920x1080
     * source in 480x480 has aspect 1.78 > 1, giving (480, 480 * 1080 / 1920) = (480, 270). Integer
     * division truncates.
     */
    fun calculateSize(
        srcWidth: Int,
        srcHeight: Int,
        dstWidth: Int,
        dstHeight: Int
    ): Pair<Int, Int> {
        val srcAspect = srcWidth.toDouble() / srcHeight.toDouble()
        val dstAspect = dstWidth.toDouble() / dstHeight.toDouble()
        return if (srcAspect > dstAspect) {
            Pair(dstWidth, dstWidth * srcHeight / srcWidth)
        } else if (srcAspect < dstAspect) {
            Pair(dstHeight * srcWidth / srcHeight, dstHeight)
        } else {
            Pair(dstWidth, dstHeight)
        }
    }

    /**
     * Scales the frame to fit the box like calculateSize, and also raises resizeWidth and
     * resizeHeight to the largest result so far. For 1920x1080 into 480x480 the frame becomes
     * 480x270. An exact aspect match returns dst size without touching the running maxima. filter
     * = false scales without bilinear filtering.
     */
    fun resizeBitmap(srcBitmap: Bitmap, dstWidth: Int, dstHeight: Int): Bitmap {
        val srcWidth = srcBitmap.width
        val srcHeight = srcBitmap.height
        val srcAspect = srcWidth.toDouble() / srcHeight.toDouble()
        val dstAspect = dstWidth.toDouble() / dstHeight.toDouble()

        return when {
            dstAspect < srcAspect -> {
                resizeWidth = Math.max(resizeWidth, dstWidth)
                resizeHeight =
                    Math.max(resizeHeight, srcBitmap.height * dstWidth / srcBitmap.width)
                Log.e("TAG", "resize w h $resizeWidth $resizeHeight")
                Bitmap.createScaledBitmap(
                    srcBitmap,
                    dstWidth,
                    srcBitmap.height * dstWidth / srcBitmap.width,
                    false
                )
            }
            dstAspect > srcAspect -> {
                resizeHeight = Math.max(resizeHeight, dstHeight)
                resizeWidth =
                    Math.max(resizeWidth, srcBitmap.width * dstHeight / srcBitmap.height)
                Log.e("TAG", "resize w h $resizeWidth $resizeHeight")
                Bitmap.createScaledBitmap(
                    srcBitmap,
                    srcBitmap.width * dstHeight / srcBitmap.height,
                    dstHeight,
                    false
                )
            }
            else -> {
                Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstHeight, false)
            }
        }
    }

    /**
     * Scales the frame to w x h, captures the sticker container as a bitmap, scales that layer to
     * cover w x h, and draws its centred w x h part over the frame.
     */
    fun drawSticker(bitmap: Bitmap, w: Int, h: Int): Bitmap {
        val bitmapFromView = sticker_container.getBitmapFromView()
        val resultBitmap = Bitmap.createScaledBitmap(bitmap, w, h, false)
        val canvas = Canvas(resultBitmap)
        val resizeBmView = resizeBitmapSticker(bitmapFromView, w, h)
        // Cuts a centred w x h area out of the covering sticker layer. For 480x270 taken from
        // 480x480, the cut starts at y = (480 - 270) / 2 = 105.
        canvas.drawBitmap(Bitmap.createBitmap(resizeBmView, (resizeBmView.width - w) / 2, (resizeBmView.height - h) / 2, w, h), 0f, 0f, null)
        return resultBitmap
    }

    /**
     * Uses the opposite comparisons from resizeBitmap, so the result covers the box instead of
     * fitting inside it. A 1080x1920 layer into 480x270 has 1.78 > 0.56, giving 480 x (1920 * 480
     * / 1080) = 480x853, from which drawSticker cuts rows starting at (853 - 270) / 2 = 291.
     */
    private fun resizeBitmapSticker(srcBitmap: Bitmap, dstWidth: Int, dstHeight: Int): Bitmap {
        val srcWidth = srcBitmap.width
        val srcHeight = srcBitmap.height
        val srcAspect = srcWidth.toDouble() / srcHeight.toDouble()
        val dstAspect = dstWidth.toDouble() / dstHeight.toDouble()

        return when {
            dstAspect > srcAspect -> {
                Bitmap.createScaledBitmap(
                    srcBitmap,
                    dstWidth,
                    srcBitmap.height * dstWidth / srcBitmap.width,
                    false
                )
            }
            dstAspect < srcAspect -> {
                Bitmap.createScaledBitmap(
                    srcBitmap,
                    srcBitmap.width * dstHeight / srcBitmap.height,
                    dstHeight,
                    false
                )
            }
            else -> {
                Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstHeight, false)
            }
        }
    }

    /**
     * The cover image freezes the filtered current frame on screen while the export runs.
     * mProgress is reset before the background action starts. Any exception here is only logged.
     */
    private fun saveGif(quality: Int, exportWidth: Int, exportHeight: Int) {
        try {
            gpu_image_view?.let { gpuImageView ->
                img_cover.beVisible()
                img_cover.setImageBitmap(gpuImageView.gpuImage.getBitmapWithFilterApplied(mBitmaps[mCurrentBitmap]))
            }
            mProgress = 0
            mLoadingDialog.show(activity!!.supportFragmentManager, LoadingDialog::class.java.name)
            ensureBackgroundThread(SaveGifAction(this, exportWidth, exportHeight))
        } catch (e: Exception) {
            Log.e("TAG", "Exception ${e.message}")
        }
    }

    internal fun saveGIFComplete(encoder: GifEncoder, gifFile: File) {
        // The encoder is closed before the media scan, so the file is complete when scanned.
        // GifCompleteHandler then opens the GIF result screen, or sets isSaved when off screen.
        encoder.close()
        scanFile(mainActivity, gifFile.path, GifCompleteHandler(this, gifFile))
    }

    /**
     * Unlike saveGif, a failure while preparing starts mTimer.
     */
    private fun saveVideo(quality: Int, exportWidth: Int, exportHeight: Int) {
        try {
            gpu_image_view?.let { gpuImageView ->
                img_cover.beVisible()
                img_cover.setImageBitmap(gpuImageView.gpuImage.getBitmapWithFilterApplied(mBitmaps[mCurrentBitmap]))
            }
            mProgress = 0
            mLoadingDialog.show(activity!!.supportFragmentManager, LoadingDialog::class.java.name)
            // Frames go to temp JPEGs, then encodeVideo runs at 1000 / interval fps.
            ensureBackgroundThread(SaveVideoAction(this, exportWidth, exportHeight, quality))
        } catch (e: Exception) {
            mTimer.start()
        }
    }

    /**
     * Passes the frame rate, the export size as a pair, the quality and a listener to VideoEndec.
     */
    internal fun encodeVideo(frameRate: Float, exportWidth: Int, exportHeight: Int, quality: Int) {
        VideoEndec(mainActivity).encode(
            frameRate,
            Pair(exportWidth, exportHeight),
            quality,
            VideoToGifEncodeVideoListener(this))
    }

    /**
     * Yes opens the save dialog, and No pops this screen through the activity's back handling.
     */
    private fun showConfirmBackDialog() {
        AlertDialog.Builder(activity!!).setMessage("Do you want to save?")
            .setPositiveButton("Yes") { _, _ ->
                showSaveDialog()
            }
            .setNegativeButton("No") { _, _ ->
                activity!!.onBackPressed()
            }
            .show()
    }

    /**
     * Every sticker leaves edit mode before export. Dialog type 0 saves a GIF and type 1 saves a
     * video; any other type does nothing. A width over 480 is scaled down with its aspect kept,
     * for example 1280x720 becomes 480 x (720 * 480 / 1280) = 480x270, and the capped size is
     * written back to the fields.
     */
    private fun showSaveDialog() {
        mStickerViews.forEach {
            it.setInEdit(false)
        }
        SaveDialog(activity!!) { config ->
            if (config.type == 0) {
                saveGif(config.quality, config.width, config.height)
            } else if (config.type == 1) {
                saveVideo(config.quality, config.width, config.height)
            }
        }.run {
            var cappedWidth = resizeWidth
            var cappedHeight = resizeHeight
            if (resizeWidth > 480) {
                cappedWidth = 480
                cappedHeight = resizeHeight * 480 / resizeWidth
                resizeWidth = cappedWidth
                resizeHeight = cappedHeight
            }
            show()
            setResolution(resizeWidth, resizeHeight)
            setSpeed(mTimeToNextFrame)
        }
    }

    internal fun decodeVideo(path: String, start: Long, end: Long) {
        // ffmpeg writes the range's frames to the temp folder, then getBitmapObservable loads them.
        ensureBackgroundThread(DecodeVideoAction(this, path, end, start))
    }

    /**
     * Seek bar limits and its listener are set only here, after frames exist, so onProgressChanged
     * never indexes an empty list. The speed bar is the inverse of onStopTrackingTouch: 1000 ms
     * gives (1 * 10 - 10) = 0 and 200 ms gives 40; with 300 ms, integer division gives 1000 / 300
     * = 3, so progress is 20.
     */
    private fun decodeSuccessful() {
        mManageImageAdapter?.notifyDataSetChanged()
        mLoadingDialog.dismiss()
        // With no usable frame, the timer shows the error, counts down and closes the screen.
        if (mBitmaps.isEmpty()) {
            mTimer.start()
        } else {
            sbFrame.run {
                max = mBitmaps.size - 1
                setOnSeekBarChangeListener(this@VideoToGifFragment)
            }
            sbSpeed.progress = ((1000 / mTimeToNextFrame) * 10 - 10).toInt()
            tvTotalFrame.text = mBitmaps.size.toString()
            tv_number_image.text = getString(R.string.number_image, mBitmaps.size, 100)
            gpu_image_view.setImage(mBitmaps[0])
        }
    }

    /**
     * Checks out001.bmp through out(N+1).bmp for N frames, so 3 frames check out001 to out004.
     * Missing files are skipped with empty(), and a loaded file is deleted. A null load reaches
     * Observable.just, which in RxJava 2 rejects null, so the stream ends through onError.
     */
    internal fun getBitmapObservable(totalFrames: Int): Observable<Bitmap> {
        mBitmapCount = totalFrames
        return Observable.fromIterable(1..totalFrames + 1)
            .flatMap {
                val outPath = "${getTempFolderPath()}/out${String.format("%03d", it)}.bmp"
                if (File(outPath).exists()) {
                    val bitmap: Bitmap? = loadBitmapUsingGlide(outPath, w, h, true)
                    if (bitmap != null) {
                        File(outPath).delete()
                    }
                    Observable.just(bitmap)
                } else {
                    Observable.empty()
                }
            }
    }

    internal fun getBitmapObserver(): DisposableObserver<Bitmap> {
        return object : DisposableObserver<Bitmap>() {
            override fun onComplete() {
                if (isOnScreen) {
                    decodeSuccessful()
                } else {
                    isDecoded = true
                }
            }

            /**
             * The first frame is shown at once as a preview. Progress fills the 70-99% band: frame
             * 25 of 50 gives 70 + 0.5 * 29 = 84.5, which roundToInt makes 85.
             */
            override fun onNext(t: Bitmap) {
                if (mProgress == 0) {
                    gpu_image_view.setImage(t)
                }
                mProgress++
                val progress = (70 + mProgress / mBitmapCount.toDouble() * 29).roundToInt()
                mLoadingDialog.updateMessage("${progress}% Processing")
                mBitmaps.add(t)
            }

            /**
             * A decode error is logged to Flurry with its message, and then mTimer starts.
             */
            override fun onError(e: Throwable) {
                FlurryAgent.logEvent("VideoToGif ${e.localizedMessage}")
                mTimer.start()
            }
        }
    }

    /**
     * Removing and then inserting moves one item: [A, B, C] moved from 0 to 2 becomes [B, C, A].
     * Playback position resets to frame 0 because indices shift.
     */
    override fun onManageMove(fromPosition: Int, toPosition: Int) {
        mBitmaps.add(toPosition, mBitmaps.removeAt(fromPosition))
        mManageImageAdapter?.notifyItemMoved(fromPosition, toPosition)
        mCurrentBitmap = 0
        sbFrame.progress = 0
        gpu_image_view.gpuImage.deleteImage()
        gpu_image_view.setImage(mBitmaps[mCurrentBitmap])
    }

    /**
     * NO_POSITION is ignored, and the last remaining frame can never be removed. The preview is
     * redrawn only when frame 0 is removed, and the seek bar range and counters shrink to match.
     */
    override fun onManageRemove(position: Int) {
        if (position == RecyclerView.NO_POSITION) return

        if (mBitmaps.size > 1) {
            mBitmaps.removeAt(position)
            mManageImageAdapter?.notifyItemRemoved(position)
            if (position == 0) {
                gpu_image_view.setImage(mBitmaps[0])
            }
            sbFrame.max = mBitmaps.size - 1
            tvTotalFrame.text = mBitmaps.size.toString()
            tv_number_image.text = getString(R.string.number_image, mBitmaps.size, 100)
        } else {
            showToast("Can't remove")
        }
    }

    /**
     * Dragging the frame bar stops playback so the runnable does not fight the user's position.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        when (seekBar?.id) {
            R.id.sbFrame -> {
                pauseGIF()
            }
        }
    }

    /**
     * Also fires for programmatic progress changes, which is how playback ticks draw frames. The
     * frame label is 1-based. The speed label rounds (progress + 10) / 10, so 40 shows 5 fps.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        when (seekBar?.id) {
            R.id.sbFrame -> {
                mCurrentBitmap = progress
                tvCurrentFrame.text = (mCurrentBitmap + 1).toString()
                gpu_image_view.gpuImage.deleteImage()
                gpu_image_view.setImage(mBitmaps[mCurrentBitmap])
            }
            R.id.sbSpeed -> {
                tvFPS.text = resources.getString(R.string.number_fps, ((progress + 10) / 10.0).roundToLong())
            }
        }
    }

    /**
     * Speed changes take effect only on release: progress 0 gives 1000 ms, 40 gives 200 ms, and 15
     * gives 2.5, which rounds to 3, so 1000 / 3 = 333 ms.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        when (seekBar?.id) {
            R.id.sbSpeed -> {
                mTimeToNextFrame = 1000L / ((sbSpeed.progress + 10) / 10.0).roundToLong()
            }
        }
    }

    /**
     * The crop rectangle is first applied to every other frame by loading each one into civ_main
     * and reading croppedImage synchronously. The async result bitmap then replaces the current
     * frame. The export size becomes the rectangle's width and height.
     */
    override fun onCropImageComplete(view: CropImageView?, result: CropImageView.CropResult?) {
        result?.let {
            val cropRect = it.cropRect
            if (cropRect != null) {
                resizeWidth = cropRect.right - cropRect.left
                resizeHeight = cropRect.bottom - cropRect.top

                for (i in 0 until mBitmaps.size) {
                    if (i != mCurrentBitmap) {
                        civ_main.setImageBitmap(mBitmaps[i])
                        civ_main.setCropRect(cropRect)
                        mBitmaps[i] = civ_main.croppedImage
                    }
                }
            }
        }
        result?.let {
            val bitmap = it.bitmap
            if (bitmap != null) {
                // Only with a result bitmap does the crop mode close, reversing the panel and
                // frame control animators.
                mBitmaps[mCurrentBitmap] = bitmap
                gpu_image_view.gpuImage.deleteImage()
                gpu_image_view.setImage(mBitmaps[mCurrentBitmap])
                mAnimSubCrop.resume()
                mAnimFrameControl.resume()
                exitCropMode()
                img_play_gif.beVisible()
                tools_view.unselectTool(ToolsView.CROP)
            }
        }
    }

    /**
     * An INVISIBLE panel means closed. The other panels are closed by resuming their animators,
     * and resume() does nothing on an animator that is not paused. Manage lowers the frame control
     * and stops playback; the else branch closes manage.
     */
    override fun onManage() {
        if (sub_tool_manage.visibility == View.INVISIBLE) {
            mAnimSubCrop.resume()
            mAnimSubFilter.resume()
            mAnimSubSticker.resume()
            mAnimSubAdjust.resume()
            exitCropMode()
            sub_tool_manage.beVisible()
            mAnimSubManage.start()
            mAnimFrameControl.resume()
            pauseGIF()
        } else {
            mAnimSubManage.resume()
            mAnimFrameControl.resume()
        }
    }

    /**
     * The crop view gets the frame on the seek bar, and mCurrentBitmap is synced to it first.
     * Playback is stopped and the play button hidden while cropping.
     */
    override fun onCrop() {
        if (sub_tool_crop.visibility == View.INVISIBLE) {
            mAnimSubManage.resume()
            mAnimSubFilter.resume()
            mAnimSubSticker.resume()
            mAnimSubAdjust.resume()
            mAnimFrameControl.resume()
            sub_tool_crop.beVisible()
            mAnimSubCrop.start()
            // After playback mCurrentBitmap is one ahead of the frame shown; onCropImageComplete puts
            // the result at mCurrentBitmap.
            mCurrentBitmap = sbFrame.progress
            civ_main.run {
                beVisible()
                setImageBitmap(mBitmaps[sbFrame.progress])
                setOnCropImageCompleteListener(this@VideoToGifFragment)
            }
            toolbar_crop.beVisible()
            pauseGIF()
            img_play_gif.beGone()
        } else {
            mAnimSubCrop.resume()
            exitCropMode()
            img_play_gif.beVisible()
        }
    }

    /**
     * Filter and adjust call start() on the frame control, raising it, while manage, crop and
     * sticker resume it, lowering it.
     */
    override fun onFilter() {
        if (sub_tool_filter.visibility == View.INVISIBLE) {
            mAnimSubManage.resume()
            mAnimSubSticker.resume()
            mAnimSubCrop.resume()
            mAnimSubAdjust.resume()
            exitCropMode()
            sub_tool_filter.beVisible()
            mAnimSubFilter.start()
            mAnimFrameControl.start()
        } else {
            mAnimSubFilter.resume()
            mAnimFrameControl.resume()
        }
    }

    /**
     * Sticker mode lowers the frame control and stops playback, like manage.
     */
    override fun onSticker() {
        if (sub_tool_sticker.visibility == View.INVISIBLE) {
            mAnimSubManage.resume()
            mAnimSubFilter.resume()
            mAnimSubCrop.resume()
            mAnimSubAdjust.resume()
            exitCropMode()
            sub_tool_sticker.beVisible()
            mAnimSubSticker.start()
            mAnimFrameControl.resume()
            pauseGIF()
        } else {
            mAnimSubSticker.resume()
            mAnimFrameControl.resume()
        }
    }

    override fun onAdjust() {
        if (sub_tool_adjust.visibility == View.INVISIBLE) {
            mAnimSubManage.resume()
            mAnimSubFilter.resume()
            mAnimSubSticker.resume()
            mAnimSubCrop.resume()
            exitCropMode()
            sub_tool_adjust.beVisible()
            mAnimSubAdjust.start()
            mAnimFrameControl.start()
        } else {
            mAnimSubAdjust.resume()
            mAnimFrameControl.resume()
        }
    }

    /**
     * Going off screen stops playback and makes the decode observer defer its UI update.
     */
    override fun onPause() {
        super.onPause()
        isOnScreen = false
        pauseGIF()
    }

    /**
     * Finishes a decode that completed while off screen, then leaves the screen if a save
     * completed meanwhile.
     */
    override fun onResume() {
        super.onResume()
        isOnScreen = true
        if (isDecoded) {
            isDecoded = false
            decodeSuccessful()
        }
        if (isSaved) {
            mLoadingDialog.dismiss()
            mainActivity.removeFragment(this, this::class.java.name)
        }
    }

    /**
     * Drops any pending playback tick and disposes of the Rx subscriptions held in mDisposable.
     */
    override fun onDestroy() {
        super.onDestroy()
        mHandler?.removeCallbacks(mRunnable!!)
        mDisposable.clear()
    }

    companion object {
        private const val DIRECT_FORWARD = 1
        const val DIRECT_BACKWARD = 2
        const val DIRECT_LOOP = 3

        private const val KEY_PATH = "path"
        private const val KEY_START = "start"
        private const val KEY_END = "end"

        /**
         * Packs the path and range into arguments, which onViewCreated reads back with defaults.
         */
        fun instance(path: String, start: Long, end: Long): VideoToGifFragment {
            val fragment = VideoToGifFragment()
            val bundle = Bundle()
            bundle.putString(KEY_PATH, path)
            bundle.putLong(KEY_START, start)
            bundle.putLong(KEY_END, end)
            fragment.arguments = bundle
            return fragment
        }
    }
}
