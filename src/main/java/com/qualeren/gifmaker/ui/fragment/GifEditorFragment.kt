/*
 * Edits a sequence of frames held in mBitmaps and exports them as a GIF or a video. Frames arrive
 * through getImageObservable and getImageObserver, which fill mBitmaps and then call
 * decodeSuccessful, either at once or from onResume if the screen was paused. A Runnable reposted
 * on mHandler then steps mCurrentBitmap according to mDirection and shows each frame by setting
 * the sbFrame seek bar, whose listener loads it into the GPUImageView. Tool panels slide through
 * ObjectAnimators that play one way, pause at their repeat point and play back on resume, so
 * isPaused marks an open panel. Crop, sticker and speed edits change mBitmaps, the sticker layer
 * or mTimeToNextFrame, and showSaveDialog offers the current size and speed before saveGif or
 * saveVideo starts a background task.
 */
package com.qualeren.gifmaker.ui.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ItemTouchHelper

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
import com.qualeren.gifmaker.extension.scanFile
import com.qualeren.gifmaker.listener.OnManageItemListener
import com.qualeren.gifmaker.model.Gif
import com.qualeren.gifmaker.ui.dialog.LoadingDialog
import com.qualeren.gifmaker.ui.dialog.SaveDialog
import com.qualeren.gifmaker.ui.view.StickerView
import com.qualeren.gifmaker.ui.view.ToolsView
import com.qualeren.gifmaker.util.GPUImageFilterTools
import com.qualeren.gifmaker.util.VideoEndec
import com.waynejo.androidndkgif.GifDecoder
import com.waynejo.androidndkgif.GifEncoder
import com.waynejo.androidndkgif.GifImage

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import io.reactivex.observers.DisposableObserver

import java.io.File

import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Acts as its own listener for the frame-manage list, the tool bar, both seek bars, every panel
 * animator and crop completion, so each callback below dispatches on which view or animator called
 * it.
 */
class GifEditorFragment : BaseFragment(), OnManageItemListener, ToolsView.OnToolsViewClickListener, SeekBar.OnSeekBarChangeListener, Animator.AnimatorListener, CropImageView.OnCropImageCompleteListener {


    companion object {
        /**
         * Builds the fragment with either argument; a null gif or path is stored as is and simply
         * skipped by the let calls in onViewCreated.
         */
        fun instance(gif: Gif?, path: String?): GifEditorFragment {
            val fragment = GifEditorFragment()
            val bundle = Bundle()
            bundle.putParcelable("gif", gif)
            bundle.putString("path", path)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Playback direction codes for mDirection and mSubDirect; DIRECT_LOOP uses mSubDirect to
         * remember which way it is currently bouncing.
         */
        private const val DIRECT_FORWARD = 1
        const val DIRECT_BACKWARD = 2
        const val DIRECT_LOOP = 3
    }

    /**
     * True while mRunnable is scheduled; resumeGIF tests it so the Runnable is not posted a second
     * time, and pauseGIF tests it before removing it.
     */
    private var isGifRunning = false
    /**
     * Checked in onResume; when true the loading dialog is dismissed and the fragment removes
     * itself.
     */
    var isSaved = false

    /**
     * Set to a contrast adjuster in onViewCreated and null until then.
     */
    var mFilterAdjuster: GPUImageFilterTools.FilterAdjuster? = null
    private lateinit var mFadeInFromLeft: Animation

    private var mAnimAdjustDirection: ObjectAnimator? = null
    private var mAnimAdjustSpeed: ObjectAnimator? = null

    /**
     * Sticker currently in edit mode, or null before any sticker is added.
     */
    private var mCurrentSticker: StickerView? = null
    val mLoadingDialog: LoadingDialog by lazy { LoadingDialogInitializer() }
    val mGifDecoder = GifDecoder()

    /**
     * Size offered to the save dialog. resizeBitmap only ever raises it to the largest scaled
     * frame, small frames and a crop set it directly, and showSaveDialog caps the width at 480.
     */
    private var resizeWidth = 0
    private var resizeHeight = 0

    var h = 0
    var w = 0

    private var mRunnable: Runnable? = null
    private var mHandler: Handler? = null
    /**
     * Index of the frame the Runnable will show next; the seek bar progress holds the one on
     * screen, which is why onCrop re-reads it.
     */
    private var mCurrentBitmap = 0
    /**
     * Count of frames handled so far, used for the decode percentage and reset to 0 before each
     * save.
     */
    var mProgress = 0
    val mBitmaps = mutableListOf<Bitmap>()
    /**
     * Expected number of frames, used as the denominator of the decode percentage in onNext.
     */
    var mBitmapCount = 0

    /**
     * Delay between frames in milliseconds; the decoder overwrites it per frame, decodeSuccessful
     * turns 0 into 1000, and the speed seek bar replaces it on release.
     */
    var mTimeToNextFrame = 1000L
    var mDirection = DIRECT_FORWARD
    private var mSubDirect = DIRECT_FORWARD
    private var isDecoded = false
    /**
     * False between onPause and onResume; a decode that finishes while it is false only sets
     * isDecoded, and onResume finishes the setup.
     */
    var isOnScreen = true

    var mManageImageAdapter: ManageImageAdapter? = null
    /**
     * Holds subscriptions that onDestroy clears.
     */
    val mDisposable = CompositeDisposable()
    lateinit var mItemTouchHelper: ItemTouchHelper
    var mStickerViews: ArrayList<StickerView> = arrayListOf()
    /**
     * Started on decode errors, on an empty decode and on a failed video setup; TimerInitializer
     * builds it on first use.
     */
    val mTimer: CountDownTimer by lazy(TimerInitializer(this))
    /**
     * Panel offsets in pixels for the 56dp and 256dp sub-tool heights; each animator reads them
     * when it is first built.
     */
    private var mDimenSubToolHeight56 = dp2px(56f).toFloat()
    private var mDimenSubToolHeight256 = dp2px(256f).toFloat()
    /**
     * Lifts the frame controls by one 56dp step. Like every panel animator, repeatCount 1 with
     * REVERSE plus the pause in onAnimationRepeat splits it into two halves: start() plays upward
     * and stops, resume() plays back down. Being lazy and built with requireView, it must not be
     * touched before the view exists.
     */
    private val mAnimFrameControl: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(
                requireView().findViewById<ConstraintLayout>(R.id.layout_frame_control),
                "translationY",
                0f,
                -mDimenSubToolHeight56
        ).apply {
            duration = 300
            repeatCount = 1
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addListener(this@GifEditorFragment)
        }
    }
    /**
     * Slides the manage panel up from 256dp below its place to 0; the 256dp start suits this
     * taller panel, while crop, filter and adjust start only 56dp down.
     */
    private val mAnimSubManage: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(
                requireView().findViewById<View>(R.id.sub_tool_manage),
                "translationY",
                mDimenSubToolHeight256,
                0f
        ).apply {
            duration = 300
            repeatCount = 1
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addListener(this@GifEditorFragment)
        }
    }

    /**
     * Slides the crop panel up from 56dp below; onAnimationEnd hides it once the reverse half
     * ends.
     */
    private val mAnimSubCrop: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(
                requireView().findViewById<View>(R.id.sub_tool_crop),
                "translationY",
                mDimenSubToolHeight56,
                0f
        ).apply {
            duration = 300
            repeatCount = 1
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addListener(this@GifEditorFragment)
        }
    }

    /**
     * Slides the filter panel up from 56dp below; filter opening also raises the frame controls.
     */
    private val mAnimSubFilter: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(
                requireView().findViewById<View>(R.id.sub_tool_filter),
                "translationY",
                mDimenSubToolHeight56,
                0f
        ).apply {
            duration = 300
            repeatCount = 1
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addListener(this@GifEditorFragment)
        }
    }

    /**
     * Slides the adjust panel up from 56dp below; adjust opening also raises the frame controls.
     */
    private val mAnimSubAdjust: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(
                requireView().findViewById<View>(R.id.sub_tool_adjust),
                "translationY",
                mDimenSubToolHeight56,
                0f
        ).apply {
            duration = 300
            repeatCount = 1
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addListener(this@GifEditorFragment)
        }
    }


    /**
     * Slides the sticker panel up from 256dp below, like manage, and shows the overlay while it
     * runs.
     */
    val mAnimSubSticker: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(
                requireView().findViewById<View>(R.id.sub_tool_sticker),
                "translationY",
                mDimenSubToolHeight256,
                0f
        ).apply {
            duration = 300
            repeatCount = 1
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addListener(this@GifEditorFragment)
        }
    }

    override fun layout() = R.layout.fragment_maker

    /**
     * Wires the UI, starts the setup tasks and builds the playback Runnable; the image arguments
     * are acted on only from global layout listeners, which fire once the preview has been laid
     * out.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tv_title).text = getString(R.string.editor)
        requireView().findViewById<AppCompatImageView>(R.id.img_right).beVisible()
        // CENTER_INSIDE fits each whole frame inside the preview without cutting any of it off.
        requireView().findViewById<GPUImageView>(R.id.gpu_image_view)
                .setScaleType(GPUImage.ScaleType.CENTER_INSIDE)
        requireView().findViewById<GPUImageView>(R.id.gpu_image_view)
                .setBackgroundColor(255f, 255f, 255f)

        initActions()
        ensureBackgroundThread(ManageImageSetup(this))
        ensureBackgroundThread(FilterAdapterSetup(this))
        ensureBackgroundThread(StickerAdapterSetup(this))
        ensureBackgroundThread {
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view)
                    .setFilter(GPUImageFilter())
        }

        ensureBackgroundThread {
            mFilterAdjuster = GPUImageFilterTools.FilterAdjuster(GPUImageContrastFilter())
        }

        // Recomputes the panel offsets; the lazy animators read these fields only when first used.
        ensureBackgroundThread {
            mDimenSubToolHeight56 = dp2px(56f).toFloat()
            mDimenSubToolHeight256 = dp2px(256f).toFloat()
        }

        // Loaded once and reused by both the speed and the direction control rows.
        mFadeInFromLeft = AnimationUtils.loadAnimation(activity, R.anim.fade_in_from_left)
        // Created on the thread running onViewCreated, so the Runnable runs there and may touch
        // views.
        mHandler = Handler()
        mRunnable = Runnable {
            // Reposts itself before stepping, so playback continues until pauseGIF or onDestroy
            // removes it; mTimeToNextFrame is read on each tick, so a speed change applies from
            // the next frame.
            mHandler?.postDelayed(mRunnable!!, mTimeToNextFrame)
            // Showing the frame goes through the seek bar: its onProgressChanged sets
            // mCurrentBitmap to the progress and loads that frame into the preview, so bar and
            // image stay in step.
            requireView().findViewById<SeekBar>(R.id.sbFrame)?.progress = mCurrentBitmap
            when (mDirection) {
                DIRECT_FORWARD -> {
                    // Forward wraps from the last frame to 0: with 4 frames it shows 0, 1, 2, 3,
                    // 0, and so on.
                    mCurrentBitmap++
                    if (mCurrentBitmap == mBitmaps.size) {
                        mCurrentBitmap = 0
                    }
                }
                DIRECT_BACKWARD -> {
                    // Backward wraps from 0 to the last index: with 4 frames it shows 3, 2, 1, 0,
                    // 3, and so on.
                    mCurrentBitmap--
                    if (mCurrentBitmap == -1)
                        mCurrentBitmap = mBitmaps.size - 1
                }
                DIRECT_LOOP -> {
                    // Loop bounces, switching direction on reaching an end; with 4 frames from 0
                    // it shows 0, 1, 2, 3, 2, 1, 0, 1, so each end frame is shown once per pass.
                    if (mSubDirect == DIRECT_FORWARD) {
                        mCurrentBitmap++
                        if (mCurrentBitmap == mBitmaps.size - 1) {
                            mCurrentBitmap = mBitmaps.size - 1
                            mSubDirect = DIRECT_BACKWARD
                        }
                    } else {
                        mCurrentBitmap--
                        if (mCurrentBitmap == 0) {
                            mCurrentBitmap = 0
                            mSubDirect = DIRECT_FORWARD
                        }
                    }
                }
            }
        }

        // A Gif argument and a path argument are each handed to their own global layout listener
        // on the preview; both may be present.
        arguments?.getParcelable<Gif>("gif")?.let { gif ->
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view)
                    .viewTreeObserver.addOnGlobalLayoutListener(GifLayoutListener(gif, this))
        }

        arguments?.getString("path")?.let { path ->
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view)
                    .viewTreeObserver.addOnGlobalLayoutListener(PathLayoutListener(path, this))
        }
    }

    /**
     * Registers every click and seek handler; the handlers read playback state only when invoked,
     * after onViewCreated has built the Runnable.
     */
    private fun initActions() {
        // Sets up back-key handling on the root view, see onBackPress.
        onBackPress()
        requireView().findViewById<AppCompatImageView>(R.id.img_left).setOnClickListener {
            // Playback is paused before either dialog so the frame does not change while the user
            // decides.
            pauseGIF()
            showConfirmBackDialog()
        }
        requireView().findViewById<AppCompatImageView>(R.id.img_right).setOnClickListener {
            pauseGIF()
            showSaveDialog()
        }
        // Tapping the preview pauses; the play icon, shown again by pauseGIF, resumes.
        requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setOnClickListener { pauseGIF() }
        requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).setOnClickListener { resumeGIF() }

        //manage action
        requireView().findViewById<ToolsView>(R.id.tools_view).setToolsViewClickListener(this)

        requireView().findViewById<AppCompatImageView>(R.id.img_close).setOnClickListener {
            requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.MANAGE)
            // resume() plays the reverse half of the paused slide, and onAnimationEnd then hides
            // the panel and the overlay.
            mAnimSubManage.resume()
        }
        requireView().findViewById<TextView>(R.id.tv_add).setOnClickListener {
            mainActivity.addFragmentGrowIn(
                    MediaPickerFragment.instance(MediaPickerFragment.TYPE_IMAGE),
                    MediaPickerFragment::class.java.name,
                    MediaPickerFragment::class.java.name
            )
        }
        // Toggles the speed controls. The first open builds an animator that slides this button
        // left by its own x to the row start and pauses there; later opens restart the same
        // animator, and closing resumes it back. The direction button is hidden while the speed
        // controls show.
        requireView().findViewById<LinearLayout>(R.id.adjust_speed).setOnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.layout_speed_control).let { speedControl ->
                if (speedControl.visibility == View.GONE) {
                    if (mAnimAdjustSpeed == null) {
                        mAnimAdjustSpeed = ObjectAnimator.ofFloat(
                                it,
                                "translationX",
                                0f,
                                -requireView().findViewById<LinearLayout>(R.id.adjust_speed).x
                        ).apply {
                            duration = 300
                            repeatCount = 1
                            repeatMode = ObjectAnimator.REVERSE
                            addListener(this@GifEditorFragment)
                            start()
                        }
                        requireView().findViewById<LinearLayout>(R.id.adjust_direction).beInvisible()
                        requireView().findViewById<ConstraintLayout>(R.id.layout_speed_control).apply {
                            beVisible()
                            startAnimation(mFadeInFromLeft)
                        }
                    } else {
                        mAnimAdjustSpeed?.start()
                        requireView().findViewById<LinearLayout>(R.id.adjust_direction).beInvisible()
                        requireView().findViewById<ConstraintLayout>(R.id.layout_speed_control).apply {
                            beVisible()
                            startAnimation(mFadeInFromLeft)
                        }
                    }
                } else {
                    // Closing plays the slide back and restores the direction button in place of
                    // the speed controls.
                    mAnimAdjustSpeed?.resume()
                    requireView().findViewById<ConstraintLayout>(R.id.layout_speed_control).beGone()
                    requireView().findViewById<LinearLayout>(R.id.adjust_direction).beVisible()
                }
            }
        }
        requireView().findViewById<SeekBar>(R.id.sbSpeed).setOnSeekBarChangeListener(this)
        // Mirror of the speed toggle for the direction controls, hiding the speed button while
        // they show.
        requireView().findViewById<LinearLayout>(R.id.adjust_direction).setOnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.layout_direction_control).let { directionControl ->
                if (directionControl.visibility == View.GONE) {
                    if (mAnimAdjustDirection == null) {
                        mAnimAdjustDirection = ObjectAnimator.ofFloat(
                                it,
                                "translationX",
                                0f,
                                -requireView().findViewById<LinearLayout>(R.id.adjust_direction).x
                        ).apply {
                            duration = 300
                            repeatCount = 1
                            repeatMode = ObjectAnimator.REVERSE
                            addListener(this@GifEditorFragment)
                            start()
                        }
                        requireView().findViewById<LinearLayout>(R.id.adjust_speed).beInvisible()
                        requireView().findViewById<ConstraintLayout>(R.id.layout_direction_control).apply {
                            beVisible()
                            startAnimation(mFadeInFromLeft)
                        }
                    } else {
                        mAnimAdjustDirection?.start()
                        requireView().findViewById<LinearLayout>(R.id.adjust_speed).beInvisible()
                        requireView().findViewById<ConstraintLayout>(R.id.layout_direction_control).apply {
                            beVisible()
                            startAnimation(mFadeInFromLeft)
                        }
                    }
                } else {
                    mAnimAdjustDirection?.resume()
                    requireView().findViewById<ConstraintLayout>(R.id.layout_direction_control).beGone()
                    requireView().findViewById<LinearLayout>(R.id.adjust_speed).beVisible()
                }
            }
        }
        // Selecting a direction updates the three icons and restarts from that direction's first
        // frame: the last frame for backward, frame 0 for forward and loop. The preview is set
        // directly as well as through the seek bar.
        requireView().findViewById<AppCompatImageView>(R.id.img_backward).setOnClickListener {
            requireView().findViewById<AppCompatImageView>(R.id.img_backward).setImageResource(R.drawable.direct_backward_on)
            requireView().findViewById<AppCompatImageView>(R.id.img_forward).setImageResource(R.drawable.direct_forward_off)
            requireView().findViewById<AppCompatImageView>(R.id.img_loop).setImageResource(R.drawable.direct_loop_off)
            mDirection = DIRECT_BACKWARD
            mCurrentBitmap = mBitmaps.size - 1
            requireView().findViewById<SeekBar>(R.id.sbFrame).progress = mCurrentBitmap
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view).gpuImage.deleteImage()
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setImage(mBitmaps[mCurrentBitmap])
        }
        requireView().findViewById<AppCompatImageView>(R.id.img_loop).setOnClickListener {
            requireView().findViewById<AppCompatImageView>(R.id.img_backward).setImageResource(R.drawable.direct_backward_off)
            requireView().findViewById<AppCompatImageView>(R.id.img_forward).setImageResource(R.drawable.direct_forward_off)
            requireView().findViewById<AppCompatImageView>(R.id.img_loop).setImageResource(R.drawable.direct_loop_on)
            mDirection = DIRECT_LOOP
            // Loop always begins its bounce forward from frame 0.
            mSubDirect = DIRECT_FORWARD
            mCurrentBitmap = 0
            requireView().findViewById<SeekBar>(R.id.sbFrame).progress = mCurrentBitmap
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view).gpuImage.deleteImage()
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setImage(mBitmaps[mCurrentBitmap])
        }
        requireView().findViewById<AppCompatImageView>(R.id.img_forward).setOnClickListener {
            requireView().findViewById<AppCompatImageView>(R.id.img_backward).setImageResource(R.drawable.direct_backward_off)
            requireView().findViewById<AppCompatImageView>(R.id.img_forward).setImageResource(R.drawable.direct_forward_on)
            requireView().findViewById<AppCompatImageView>(R.id.img_loop).setImageResource(R.drawable.direct_loop_off)
            mDirection = DIRECT_FORWARD
            mCurrentBitmap = 0
            requireView().findViewById<SeekBar>(R.id.sbFrame).progress = mCurrentBitmap
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view).gpuImage.deleteImage()
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setImage(mBitmaps[mCurrentBitmap])
        }

        //crop action
        requireView().findViewById<AppCompatImageView>(R.id.img_crop_1_1).setOnClickListener {
            // Ratio buttons fix the crop window's shape; the free-style button clears the ratio.
            requireView().findViewById<CropImageView>(R.id.civ_main).setFixedAspectRatio(true)
            requireView().findViewById<CropImageView>(R.id.civ_main).setAspectRatio(1, 1)
        }
        requireView().findViewById<AppCompatImageView>(R.id.img_crop_3_4).setOnClickListener {
            requireView().findViewById<CropImageView>(R.id.civ_main).setFixedAspectRatio(true)
            requireView().findViewById<CropImageView>(R.id.civ_main).setAspectRatio(3, 4)
        }
        requireView().findViewById<TextView>(R.id.tv_crop_free_style).setOnClickListener {
            requireView().findViewById<CropImageView>(R.id.civ_main).setFixedAspectRatio(false)
            requireView().findViewById<CropImageView>(R.id.civ_main).clearAspectRatio()
        }

        requireView().findViewById<AppCompatImageView>(R.id.img_crop_3_2).setOnClickListener {
            requireView().findViewById<CropImageView>(R.id.civ_main).setFixedAspectRatio(true)
            requireView().findViewById<CropImageView>(R.id.civ_main).setAspectRatio(3, 2)
        }

        requireView().findViewById<AppCompatImageView>(R.id.img_crop_16_9).setOnClickListener {
            requireView().findViewById<CropImageView>(R.id.civ_main).setFixedAspectRatio(true)
            requireView().findViewById<CropImageView>(R.id.civ_main).setAspectRatio(16, 9)
        }

        requireView().findViewById<TextView>(R.id.tv_action_crop).setOnClickListener {
            // Crops asynchronously; the result arrives in onCropImageComplete, which onCrop
            // registered as the listener.
            requireView().findViewById<CropImageView>(R.id.civ_main).getCroppedImageAsync()
        }

        // Leaves crop mode without applying anything: closes the crop panel, lowers the frame
        // controls if they are raised, clears the crop view and deselects the tool.
        requireView().findViewById<TextView>(R.id.tv_action_exit).setOnClickListener {
            mAnimSubCrop.resume()
            mAnimFrameControl.resume()
            requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beVisible()
            requireView().findViewById<CropImageView>(R.id.civ_main).beGone()
            requireView().findViewById<CropImageView>(R.id.civ_main).clearImage()
            requireView().findViewById<LinearLayout>(R.id.toolbar_crop).beGone()
            requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.CROP)
        }

        //sticker actions
        requireView().findViewById<AppCompatImageView>(R.id.img_close_sticker).setOnClickListener {
            requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.STICKER)
            mAnimSubSticker.resume()
        }

        // The overlay shows only while the manage or sticker slide runs or is paused open; a tap
        // closes whichever of the two is open.
        requireView().findViewById<View>(R.id.view_overlay).setOnClickListener {
            if (mAnimSubManage.isPaused) {
                mAnimSubManage.resume()
                requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.MANAGE)
            } else if (mAnimSubSticker.isPaused) {
                mAnimSubSticker.resume()
                requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.STICKER)
            }
        }

    }

    /**
     * Back key event handle
     */
    private fun onBackPress() {
        // Key events reach this listener only while the root view holds focus, hence the focus
        // request.
        view?.let {
            it.isFocusableInTouchMode = true
            it.requestFocus()
            // Acts on key release only. Closes the first open panel found, checked in the order
            // manage, crop, filter, sticker, adjust, also leaving crop mode or lowering the frame
            // controls where that panel needs it; with no panel open it asks whether to save.
            // Returning true consumes the back key.
            it.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    // handle back button
                    if (mAnimSubManage.isPaused) {
                        mAnimSubManage.resume()
                        requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.MANAGE)
                    } else if (mAnimSubCrop.isPaused) {
                        mAnimSubCrop.resume()
                        mAnimFrameControl.resume()
                        requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.CROP)
                        requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beVisible()
                        requireView().findViewById<CropImageView>(R.id.civ_main).beGone()
                        requireView().findViewById<CropImageView>(R.id.civ_main).clearImage()
                        requireView().findViewById<LinearLayout>(R.id.toolbar_crop).beGone()
                    } else if (mAnimSubFilter.isPaused) {
                        mAnimSubFilter.resume()
                        mAnimFrameControl.resume()
                        requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.FILTER)
                    } else if (mAnimSubSticker.isPaused) {
                        mAnimSubSticker.resume()
                        requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.STICKER)
                    } else if (mAnimSubAdjust.isPaused) {
                        mAnimSubAdjust.resume()
                        mAnimFrameControl.resume()
                        requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.ADJUST)
                    } else {
                        showConfirmBackDialog()
                    }
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * Pause playing GIF
     */
    private fun pauseGIF() {
        // Removing the callback stops the self-reposting loop, and the play icon shows so playback
        // can be resumed.
        if (isGifRunning) {
            isGifRunning = false
            mHandler?.removeCallbacks(mRunnable!!)
            requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beVisible()
        }
    }

    /**
     * Resume playing GIF
     */
    private fun resumeGIF() {
        if (!isGifRunning) {
            isGifRunning = true
            // Posts without delay, so the current frame shows at once and later frames follow
            // every mTimeToNextFrame milliseconds.
            mHandler?.post(mRunnable!!)
            requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beGone()
        }
    }

    /**
     * Add sticker
     * @param bitmap
     */
    fun addStickerView(bitmap: Bitmap) {
        // Each sticker becomes a view in sticker_container and an entry in mStickerViews; the
        // delete callback removes it from both, and the edit callback keeps only one sticker in
        // edit mode at a time.
        val stickerView = StickerView(mainActivity)
        stickerView.setBitmap(bitmap)
        stickerView.setOperationListener(object : StickerView.OperationListener {
            override fun onDeleteClick() {
                mStickerViews.remove(stickerView)
                requireView().findViewById<FrameLayout>(R.id.sticker_container).removeView(stickerView)
            }

            override fun onEdit(stickerView: StickerView) {
                mCurrentSticker?.setInEdit(false)
                mCurrentSticker = stickerView
                mCurrentSticker?.setInEdit(true)
            }

        })
        requireView().findViewById<FrameLayout>(R.id.sticker_container).addView(stickerView)
        mStickerViews.add(stickerView)
        setCurrentEdit(stickerView)
    }


    /**
     * Takes the previous sticker out of edit mode before marking the new one, so at most one is in
     * edit mode.
     */
    private fun setCurrentEdit(stickerView: StickerView) {
        mCurrentSticker?.setInEdit(false)
        mCurrentSticker = stickerView
        stickerView.setInEdit(true)
    }

    /**
     * Exit crop mode and reset to default state
     */
    private fun exitCropMode() {
        // Hides the crop toolbar and crop view and drops its image; it does not touch the
        // animators, which callers resume themselves.
        requireView().findViewById<LinearLayout>(R.id.toolbar_crop).beGone()
        requireView().findViewById<CropImageView>(R.id.civ_main).beGone()
        requireView().findViewById<CropImageView>(R.id.civ_main).clearImage()
    }

    /**
     * Resize a bitmap
     * @param srcBitmap
     * @param dstWidth
     * @param dstHeight
     */
    fun resizeBitmap(srcBitmap: Bitmap, dstWidth: Int, dstHeight: Int): Bitmap {
        // Fits the frame inside dstWidth×dstHeight, keeping its ratio, with integer truncation: an
        // 800×600 frame into 400×400 has srcRatio 1.33 above 1, so it becomes 400×300. The result
        // also raises resizeWidth and resizeHeight, which only grow here, so they end as the
        // largest scaled size among the frames.
        val srcRatio = srcBitmap.width.toDouble() / srcBitmap.height.toDouble()
        val dstRatio = dstWidth.toDouble() / dstHeight.toDouble()
        when {
            dstRatio < srcRatio -> {
                resizeWidth = max(resizeWidth, dstWidth)
                resizeHeight = max(resizeHeight, srcBitmap.height * dstWidth / srcBitmap.width)
                Log.e("TAG", "resize w h $resizeWidth $resizeHeight")
                return Bitmap.createScaledBitmap(srcBitmap, dstWidth, srcBitmap.height * dstWidth / srcBitmap.width, false)
            }
            // Taller frame: height is fixed to dstHeight and width scaled, so 300×600 into 400×400
            // gives 200×400; equal ratios scale straight to the target without touching the size
            // fields.
            dstRatio > srcRatio -> {
                resizeHeight = max(resizeHeight, dstHeight)
                resizeWidth = max(resizeWidth, srcBitmap.width * dstHeight / srcBitmap.height)
                Log.e("TAG", "resize w h $resizeWidth $resizeHeight")
                return Bitmap.createScaledBitmap(srcBitmap, srcBitmap.width * dstHeight / srcBitmap.height, dstHeight, false)
            }
            else -> return Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstHeight, false)
        }
    }

    /**
     * Mix Bitmap with sticker
     * @param bitmap
     * @param w
     * @param h
     */
    fun drawSticker(bitmap: Bitmap, w: Int, h: Int): Bitmap {
        // Composes one export frame: the frame scaled to w×h, with the layer rendered from
        // sticker_container drawn over it, so stickers never enter mBitmaps.
        val viewBitmap = requireView().findViewById<FrameLayout>(R.id.sticker_container).getBitmapFromView()
        val newBitmap = Bitmap.createScaledBitmap(bitmap, w, h, false)
        val canvas = Canvas(newBitmap)
        val finalBitmap = resizeBitmapSticker(viewBitmap, w, h)
        // The centred w×h of the layer lies over the frame, as the preview centres it. For a
        // 400×444 layer over a 400×300 frame the offset is (444 − 300) / 2 = 72, so rows 72 to
        // 371 are used.
        canvas.drawBitmap(Bitmap.createBitmap(finalBitmap, (finalBitmap.width - w) / 2, (finalBitmap.height - h) / 2, w, h), 0f, 0f, null)
        return newBitmap
    }

    /**
     * Resize Bitmap with sticker
     * @param srcBitmap
     * @param dstWidth
     * @param dstHeight
     */
    private fun resizeBitmapSticker(srcBitmap: Bitmap, dstWidth: Int, dstHeight: Int): Bitmap {
        // Scales so the layer covers dstWidth×dstHeight, the opposite choice to resizeBitmap: a
        // 1080×1200 layer, ratio 0.9, for a 400×300 frame, ratio 1.33, keeps width 400 and takes
        // height 1200×400/1080 = 444 after truncation.
        val srcRatio = srcBitmap.width.toDouble() / srcBitmap.height.toDouble()
        val dstRatio = dstWidth.toDouble() / dstHeight.toDouble()
        when {
            dstRatio > srcRatio -> {
                return Bitmap.createScaledBitmap(srcBitmap, dstWidth, srcBitmap.height * dstWidth / srcBitmap.width, false)
            }
            // Wider layer: height matched and width overflows, so 1600×900 for 400×300 gives
            // 533×300.
            dstRatio < srcRatio -> {
                return Bitmap.createScaledBitmap(srcBitmap, srcBitmap.width * dstHeight / srcBitmap.height, dstHeight, false)
            }
            else -> return Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstHeight, false)
        }
    }

    /**
     * Save GIF
     * @param quality
     * @param exportWidth
     * @param exportHeight
     */
    private fun saveGif(quality: Int, exportWidth: Int, exportHeight: Int) {
        // Freezes the preview by showing the current frame with the filter applied in img_cover,
        // resets mProgress, shows the loading dialog and runs SaveGifTask with the chosen size; an
        // exception here is only logged.
        try {
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view)?.let {
                requireView().findViewById<AppCompatImageView>(R.id.img_cover).beVisible()
                requireView().findViewById<AppCompatImageView>(R.id.img_cover).setImageBitmap(
                        it.gpuImage.getBitmapWithFilterApplied(mBitmaps[mCurrentBitmap])
                )
            }

            mProgress = 0
            mLoadingDialog.show(mainActivity.supportFragmentManager, LoadingDialog::class.java.name)
            ensureBackgroundThread(
                    SaveGifTask(this, exportWidth, exportHeight)
            )
        } catch (e: Exception) {
            Log.e("TAG", "Exception ${e.message}")
        }

    }

    /**
     * GIF saving complete
     * @param gifEncoder
     * @param outputFile
     */
    fun saveGIFComplete(gifEncoder: GifEncoder, outputFile: File) {
        // Closes the encoder first, then scans the output path, and SaveCompleteCallback receives
        // the file.
        gifEncoder.close()
        scanFile(mainActivity, outputFile.path, SaveCompleteCallback(this, outputFile))
    }

    /**
     * Save video
     * @param quality
     * @param exportWidth
     * @param exportHeight
     */
    private fun saveVideo(quality: Int, exportWidth: Int, exportHeight: Int) {
        // Same preparation as saveGif, but quality is passed on to SaveVideoTask, and a failure
        // starts mTimer instead of only logging.
        try {
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view)?.let {
                requireView().findViewById<AppCompatImageView>(R.id.img_cover).beVisible()
                requireView().findViewById<AppCompatImageView>(R.id.img_cover).setImageBitmap(
                        it.gpuImage.getBitmapWithFilterApplied(mBitmaps[mCurrentBitmap])
                )
            }
            mProgress = 0
            mLoadingDialog.show(mainActivity.supportFragmentManager, LoadingDialog::class.java.name)
            ensureBackgroundThread(SaveVideoTask(this, exportWidth, exportHeight, quality))
        } catch (e: Exception) {
            mTimer.start()
        }
    }

    /**
     * Encode video
     * @param frameRate
     * @param exportWidth
     * @param exportHeight
     * @param quality
     */
    fun encodeVideo(
            frameRate: Float,
            exportWidth: Int,
            exportHeight: Int,
            quality: Int
    ) {
        // Encodes with VideoEndec at frameRate and the export size, reporting progress and results
        // through EncodeVideoListener.
        VideoEndec(mainActivity).encode(
                frameRate, Pair(exportWidth, exportHeight), quality, EncodeVideoListener(this)
        )
    }

    /**
     * Save Dialog
     */
    private fun showConfirmBackDialog() {
        // Yes opens the save dialog; No goes back through the activity's back handling without
        // saving.
        AlertDialog.Builder(mainActivity)
                .setMessage("Do you want to save?")
                .setPositiveButton("Yes") { _, _ ->
                    showSaveDialog()
                }
                .setNegativeButton("No") { _, _ ->
                    mainActivity.onBackPressed()
                }
                .show()
    }

    /**
     * Show a save Dialog
     */
    private fun showSaveDialog() {
        // Every sticker leaves edit mode before any save choice is made.
        mStickerViews.forEach {
            it.setInEdit(false)
        }
        val dialog = SaveDialog(mainActivity) {
            // Type 0 saves a GIF and type 1 a video; any other type does nothing.
            if (it.type == 0) {
                saveGif(it.quality, it.width, it.height)
            } else if (it.type == 1) {
                saveVideo(it.quality, it.width, it.height)
            }
        }
        // Caps the offered width at 480, keeping the ratio, so 960×540 becomes 480×270. The fields
        // themselves change, so later dialogs start from the capped size.
        if (resizeWidth > 480) {
            resizeHeight = resizeHeight * 480 / resizeWidth
            resizeWidth = 480
        }
        dialog.show()
        // The dialog starts from the current size and the current frame delay.
        dialog.setResolution(resizeWidth, resizeHeight)
        dialog.setSpeed(mTimeToNextFrame)
    }

    /**
     * Get image observable emitting the decoded GIF frames
     */
    fun getImageObservable(path: String): Observable<Bitmap> {
        // Frames are decoded one at a time through the decoder's iterator (ImageObservableFunction,
        // which also sets mBitmapCount), and the iterator is closed after the last frame, before
        // completion is signalled.
        return Observable.just(path)
                .flatMap(ImageObservableFunction(this))
                .flatMap(object : Function<GifImage, Observable<Bitmap>> {
                    override fun apply(t: GifImage): Observable<Bitmap> {
                        // A frame larger than w×h in either dimension is fitted into w×h.
                        // Otherwise the frame keeps its own size, and resizeWidth/resizeHeight
                        // take it. mTimeToNextFrame is overwritten for every frame, so
                        // the last frame's delay is the one used for playback.
                        if (mGifDecoder.width() > w || mGifDecoder.height() > h) {
                            mTimeToNextFrame = t.delayMs.toLong()
                            return Observable.just(resizeBitmap(t.bitmap, w, h))
                        } else {
                            resizeWidth = mGifDecoder.width()
                            resizeHeight = mGifDecoder.height()
                            mTimeToNextFrame = t.delayMs.toLong()
                            return Observable.just(t.bitmap)
                        }
                    }
                })
    }

    /**
     * Observer collecting the decoded frames
     */
    fun getImageObserver(): DisposableObserver<Bitmap> {
        return object : DisposableObserver<Bitmap>() {
            override fun onComplete() {
                // if get full bitmap
                if (isOnScreen) {
                    // start view
                    decodeSuccessful()
                } else {
                    // set a flag to know image is decoded
                    isDecoded = true
                }
            }

            /**
             * Runs once per decoded frame: appends it and reports progress, so frame 15 of 60
             * shows 25% Processing.
             */
            override fun onNext(t: Bitmap) {
                mProgress++
                val percent = mProgress.toDouble() / mBitmapCount.toDouble() * 100.0
                mLoadingDialog.updateMessage("${percent.roundToInt()}% Processing")
                mBitmaps.add(t)
            }

            /**
             * Decoding errors are logged as a Flurry event and start mTimer; frames already added
             * stay in mBitmaps.
             */
            override fun onError(e: Throwable) {
                FlurryAgent.logEvent("GifEditor ${e.localizedMessage}")
                mTimer.start()
            }
        }
    }

    /**
     * Set up UI once the GIF frames are decoded
     */
    private fun decodeSuccessful() {
        // Refreshes the manage list and closes the progress dialog; with no frames it starts
        // mTimer instead of setting up playback.
        mManageImageAdapter?.notifyDataSetChanged()
        mLoadingDialog.dismiss()
        if (mBitmaps.isEmpty()) {
            mTimer.start()
        } else {
            // update frame view
            requireView().findViewById<SeekBar>(R.id.sbFrame).max = mBitmaps.size - 1
            requireView().findViewById<SeekBar>(R.id.sbFrame).setOnSeekBarChangeListener(this)
            // update speed view
            mTimeToNextFrame = if (mTimeToNextFrame == 0L) 1000 else mTimeToNextFrame
            // Maps the delay onto the speed bar as the inverse of onStopTrackingTouch, with
            // integer division: 100 ms gives 1000/100×10−10 = 90, shown as 10 fps, and 70 ms gives
            // 14×10−10 = 130.
            requireView().findViewById<SeekBar>(R.id.sbSpeed).progress = (1000 / mTimeToNextFrame * 10 - 10).toInt()
            // update total value
            requireView().findViewById<TextView>(R.id.tvTotalFrame).text = "${mBitmaps.size}"
            // preview
            requireView().findViewById<TextView>(R.id.tv_number_image).text = getString(R.string.number_image, mBitmaps.size, 100)
            // Shows the first frame; playback starts only when resumeGIF is called.
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setImage(mBitmaps[0])
        }
        // The path argument's file is deleted once decoding is handled, whether or not any frames
        // came out of it.
        arguments?.getString("path")?.let { path ->
            val file = File(path)
            if (file.exists()) file.delete()
        }
    }

    /**
     * On Call back move item
     * @param fromPosition
     * @param toPosition
     */
    override fun onManageMove(fromPosition: Int, toPosition: Int) {
        // The frame is moved, as notifyItemMoved shows it (a drag in the grid can skip a whole
        // row). Playback restarts from frame 0 after any move.
        mBitmaps.add(toPosition, mBitmaps.removeAt(fromPosition))
        mManageImageAdapter?.notifyItemMoved(fromPosition, toPosition)
        mCurrentBitmap = 0
        requireView().findViewById<SeekBar>(R.id.sbFrame).progress = mCurrentBitmap
        requireView().findViewById<GPUImageView>(R.id.gpu_image_view).gpuImage.deleteImage()
        requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setImage(mBitmaps[mCurrentBitmap])
    }

    /**
     * On Remove frame from manage
     * @param position
     */
    override fun onManageRemove(position: Int) {
        // A position of −1 is ignored, and the last remaining frame cannot be removed, so mBitmaps
        // never becomes empty here.
        if (position != -1) {
            if (mBitmaps.size > 1) {
                mBitmaps.removeAt(position)
                mManageImageAdapter?.notifyItemRemoved(position)
                // Removing frame 0 shows the new first frame; other removals leave the preview as
                // it is.
                if (position == 0) {
                    requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setImage(mBitmaps[0])
                }
                // Keeps the frame bar's range and both counters in step with the new size.
                requireView().findViewById<SeekBar>(R.id.sbFrame).max = mBitmaps.size - 1
                requireView().findViewById<TextView>(R.id.tvTotalFrame).text = "${mBitmaps.size}"
                requireView().findViewById<TextView>(R.id.tv_number_image).text = getString(R.string.number_image, mBitmaps.size, 100)
            } else {
                showToast("Can't remove")
            }
        }
    }

    /**
     * The repeat point is the end of the forward half; pausing there holds a panel or button in
     * its open place until resume() plays the reversed half. The null-safe branches cover the two
     * button animators, which exist only after their first click.
     */
    override fun onAnimationRepeat(animation: Animator) {
        when (animation) {
            mAnimAdjustSpeed -> mAnimAdjustSpeed?.pause()
            mAnimAdjustDirection -> mAnimAdjustDirection?.pause()
            mAnimSubManage -> mAnimSubManage.pause()
            mAnimSubCrop -> mAnimSubCrop.pause()
            mAnimSubFilter -> mAnimSubFilter.pause()
            mAnimSubSticker -> mAnimSubSticker.pause()
            mAnimSubAdjust -> mAnimSubAdjust.pause()
            mAnimFrameControl -> mAnimFrameControl.pause()
        }
    }

    /**
     * Fires after the reverse half, that is on close; the INVISIBLE state set here is what the onX
     * tool methods test to know a panel is closed. Manage and sticker also remove the overlay.
     */
    override fun onAnimationEnd(animation: Animator) {
        when (animation) {
            mAnimSubManage -> {
                requireView().findViewById<View>(R.id.sub_tool_manage).beInvisible()
                requireView().findViewById<View>(R.id.view_overlay).beGone()
            }
            mAnimSubCrop -> {
                requireView().findViewById<View>(R.id.sub_tool_crop).beInvisible()
            }
            mAnimSubAdjust -> {
                requireView().findViewById<View>(R.id.sub_tool_adjust).beInvisible()
            }
            mAnimSubSticker -> {
                requireView().findViewById<View>(R.id.sub_tool_sticker).beInvisible()
                requireView().findViewById<View>(R.id.view_overlay).beGone()
            }
            mAnimSubFilter -> {
                requireView().findViewById<View>(R.id.sub_tool_filter).beInvisible()
            }
        }
    }

    override fun onAnimationCancel(animation: Animator) {

    }

    /**
     * The overlay appears as soon as the manage or sticker slide starts.
     */
    override fun onAnimationStart(animation: Animator) {
        when (animation) {
            mAnimSubManage -> {
                requireView().findViewById<View>(R.id.view_overlay).beVisible()
            }
            mAnimSubSticker -> {
                requireView().findViewById<View>(R.id.view_overlay).beVisible()
            }
        }
    }

    /**
     * Grabbing the frame bar pauses playback so the Runnable does not move the bar under the
     * finger.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        when (seekBar?.id) {
            R.id.sbFrame -> pauseGIF()
        }
    }

    /**
     * For the frame bar, progress is the frame index: it becomes mCurrentBitmap, the label shows
     * it 1-based, and every playback tick also comes through here. For the speed bar only the
     * label changes: progress p shows round((p+10)/10) fps, so 25 shows 4 because 3.5 rounds up.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        when (seekBar?.id) {
            R.id.sbFrame -> {
                mCurrentBitmap = progress
                requireView().findViewById<TextView>(R.id.tvCurrentFrame).text = "${mCurrentBitmap + 1}"
                requireView().findViewById<GPUImageView>(R.id.gpu_image_view).gpuImage.deleteImage()
                requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setImage(mBitmaps[mCurrentBitmap])
            }
            R.id.sbSpeed -> {
                requireView().findViewById<TextView>(R.id.tvFPS).text = resources.getString(
                        R.string.number_fps, ((progress + 10) / 10.0).roundToLong()
                )
            }
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        when (seekBar?.id) {
            R.id.sbSpeed -> {
                // The delay changes only on release: progress 20 gives 3 fps, and 1000/3 = 333 ms.
                mTimeToNextFrame = 1000 / ((requireView().findViewById<SeekBar>(R.id.sbSpeed).progress + 10) / 10.0).roundToLong()
            }
        }
    }

    /**
     * Applies one crop rectangle to every frame. The size fields take the rectangle's size, so
     * (10,20)-(310,420) gives 300×400. Each other frame is loaded into the crop view with the same
     * rectangle and cropped synchronously; the current frame, already cropped asynchronously, is
     * then taken from result.bitmap.
     */
    override fun onCropImageComplete(view: CropImageView?, result: CropImageView.CropResult?) {
        result?.let {
            it.cropRect?.let { r ->
                //update resizeWidth and resizeHeight
                resizeWidth = r.right - r.left
                resizeHeight = r.bottom - r.top
                //crop all images
                for (i in 0 until mBitmaps.size) {
                    if (i != mCurrentBitmap) {
                        requireView().findViewById<CropImageView>(R.id.civ_main).setImageBitmap(mBitmaps[i])
                        requireView().findViewById<CropImageView>(R.id.civ_main).setCropRect(r)
                        mBitmaps[i] = requireView().findViewById<CropImageView>(R.id.civ_main).croppedImage
                    }
                }
            }
        }

        // The current frame is stored and crop mode left only when the result carries a bitmap;
        // otherwise the crop panel stays open.
        result?.let {
            it.bitmap?.let { bm ->
                mBitmaps[mCurrentBitmap] = bm
                requireView().findViewById<GPUImageView>(R.id.gpu_image_view).gpuImage.deleteImage()
                requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setImage(mBitmaps[mCurrentBitmap])
                mAnimSubCrop.resume()
                mAnimFrameControl.resume()
                exitCropMode()
                requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beVisible()
                requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.CROP)
            }
        }
    }

    /**
     * Opens the manage panel when it is INVISIBLE. resume() on any other panel closes it if it is
     * paused open and does nothing otherwise; crop mode is left, the frame controls go down and
     * playback pauses. A second tap closes the panel.
     */
    override fun onManage() {
        if (requireView().findViewById<View>(R.id.sub_tool_manage).visibility == View.INVISIBLE) {
            //hide the other sub tools
            mAnimSubCrop.resume()
            mAnimSubFilter.resume()
            mAnimSubSticker.resume()
            mAnimSubAdjust.resume()
            exitCropMode()
            requireView().findViewById<View>(R.id.sub_tool_manage).beVisible()
            mAnimSubManage.start()
            mAnimFrameControl.resume()
            pauseGIF()
        } else {
            mAnimSubManage.resume()
            mAnimFrameControl.resume()
        }
    }

    /**
     * Opens crop mode on the frame shown by the seek bar: closes other panels, lowers the frame
     * controls, loads the frame into the crop view with this fragment as crop listener, and pauses
     * with the play button hidden. Tapping the tool again leaves crop mode without cropping.
     */
    override fun onCrop() {
        if (requireView().findViewById<View>(R.id.sub_tool_crop).visibility == View.INVISIBLE) {
            //hide the other sub tools
            mAnimSubManage.resume()
            mAnimSubFilter.resume()
            mAnimSubSticker.resume()
            mAnimSubAdjust.resume()
            mAnimFrameControl.resume()
            requireView().findViewById<View>(R.id.sub_tool_crop).beVisible()
            mAnimSubCrop.start()
            requireView().findViewById<CropImageView>(R.id.civ_main).beVisible()
            // sbFrame's progress is the frame being displayed; during playback mCurrentBitmap may
            // already point at the next one, and onCropImageComplete puts the result at
            // mCurrentBitmap.
            mCurrentBitmap = requireView().findViewById<SeekBar>(R.id.sbFrame).progress
            requireView().findViewById<CropImageView>(R.id.civ_main).setImageBitmap(mBitmaps[requireView().findViewById<SeekBar>(R.id.sbFrame).progress])
            requireView().findViewById<CropImageView>(R.id.civ_main).setOnCropImageCompleteListener(this)
            requireView().findViewById<LinearLayout>(R.id.toolbar_crop).beVisible()
            pauseGIF()
            requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beGone()
        } else {
            mAnimSubCrop.resume()
            exitCropMode()
            requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beVisible()
        }
    }

    /**
     * Unlike manage, crop and sticker, filter starts mAnimFrameControl, raising the frame controls
     * while its panel is open, and playback keeps running.
     */
    override fun onFilter() {
        if (requireView().findViewById<View>(R.id.sub_tool_filter).visibility == View.INVISIBLE) {
            //hide the other sub tools
            mAnimSubManage.resume()
            mAnimSubSticker.resume()
            mAnimSubCrop.resume()
            mAnimSubAdjust.resume()
            exitCropMode()
            requireView().findViewById<View>(R.id.sub_tool_filter).beVisible()
            mAnimSubFilter.start()
            mAnimFrameControl.start()
        } else {
            mAnimSubFilter.resume()
            mAnimFrameControl.resume()
        }
    }

    /**
     * Works like onManage for the sticker panel; playback pauses while it is open.
     */
    override fun onSticker() {
        if (requireView().findViewById<View>(R.id.sub_tool_sticker).visibility == View.INVISIBLE) {
            //hide the other sub tools
            mAnimSubManage.resume()
            mAnimSubFilter.resume()
            mAnimSubCrop.resume()
            mAnimSubAdjust.resume()
            exitCropMode()
            requireView().findViewById<View>(R.id.sub_tool_sticker).beVisible()
            mAnimSubSticker.start()
            mAnimFrameControl.resume()
            pauseGIF()
        } else {
            mAnimSubSticker.resume()
            mAnimFrameControl.resume()
        }
    }

    /**
     * Mirrors onFilter for the adjust panel, raising the frame controls while it is open.
     */
    override fun onAdjust() {
        if (requireView().findViewById<View>(R.id.sub_tool_adjust).visibility == View.INVISIBLE) {
            //hide the other sub tools
            mAnimSubManage.resume()
            mAnimSubFilter.resume()
            mAnimSubSticker.resume()
            mAnimSubCrop.resume()
            exitCropMode()
            requireView().findViewById<View>(R.id.sub_tool_adjust).beVisible()
            mAnimSubAdjust.start()
            mAnimFrameControl.start()
        } else {
            mAnimSubAdjust.resume()
            mAnimFrameControl.resume()
        }
    }

    /**
     * Leaving the screen pauses playback and routes a decode that finishes meanwhile to the
     * isDecoded flag.
     */
    override fun onPause() {
        super.onPause()
        isOnScreen = false
        pauseGIF()
    }

    /**
     * Completes a decode that ended while paused, then, if a save has finished, closes the dialog
     * and removes this fragment.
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
            mainActivity.removeFragment(this, this.javaClass.name)
        }
    }

    /**
     * Stops the frame loop and disposes the subscriptions held in mDisposable.
     */
    override fun onDestroy() {
        super.onDestroy()
        mHandler?.removeCallbacks(mRunnable!!)
        mDisposable.clear()
    }
}
