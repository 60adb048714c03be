/*
 * Turns a list of photos into an editable animated frame sequence and exports it as a GIF or a
 * video. The photo list passed to instance is handed to a layout listener on the preview.
 * getBitmapObservable and getBitmapObserver form the load pipeline: it letterboxes each photo to
 * the preview size and appends it to mBitmaps, and loadBitmapSuccessful then sets up the seek bars
 * and shows frame 0. Playback is a Handler loop in which mRunnable reposts itself every
 * mTimeToNextFrame ms and steps mCurrentBitmap according to mDirection. Tool panels slide on
 * ObjectAnimators that onAnimationRepeat pauses halfway, so start() opens a panel and resume()
 * closes it. Export goes from showSaveDialog to saveGif or saveVideo, which run background tasks
 * that read this fragment's shared fields.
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
import com.qualeren.gifmaker.extension.loadBitmapUsingGlide
import com.qualeren.gifmaker.extension.scanFile
import com.qualeren.gifmaker.listener.OnManageItemListener
import com.qualeren.gifmaker.model.Photo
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
import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Acts as the single listener for the tool bar, both seek bars, every panel animator and crop
 * completion, so all of these callbacks read and change the same fields below.
 */
class PhotoToGifFragment : BaseFragment(), OnManageItemListener, ToolsView.OnToolsViewClickListener,
    SeekBar.OnSeekBarChangeListener, Animator.AnimatorListener, CropImageView.OnCropImageCompleteListener {

    /**
     * mDirection holds one of the three DIRECT_ constants; the playback runnable treats any value
     * other than BACKWARD or LOOP as forward.
     */
    companion object {
        const val DIRECT_FORWARD = 1
        const val DIRECT_BACKWARD = 2
        const val DIRECT_LOOP = 3

        /**
         * The list is stored under the key "images", which is the same key onViewCreated reads
         * back.
         */
        fun instance(images: ArrayList<Photo>): PhotoToGifFragment {
            val fragment = PhotoToGifFragment()
            val bundle = Bundle()
            bundle.putParcelableArrayList("images", images)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Loaded in onViewCreated and played on the speed and direction control layouts when they
     * appear.
     */
    private lateinit var mFadeInFromLeft: Animation
    /**
     * Together with mRunnable this forms the playback loop; it is created in onViewCreated, and
     * pauseGIF and resumeGIF add and remove the posted runnable.
     */
    private var mHandler: Handler? = null
    private var mRunnable: Runnable? = null
    /**
     * Guards pauseGIF and resumeGIF so that the runnable is posted at most once through them and
     * is never removed twice.
     */
    private var isGifRunning: Boolean = false
    /**
     * Frames in playback order. getBitmapObservable letterboxes every frame to w×h, and reorder,
     * remove and crop all change this list in place.
     */
    val mBitmaps = mutableListOf<Bitmap>()
    /**
     * Index used by the runnable. Each tick shows this index through sbFrame and then moves it to
     * the next frame.
     */
    private var mCurrentBitmap = 0
    /**
     * Preview width and height read from gpu_image_view; getBitmapObservable uses them as the size
     * every frame is loaded and letterboxed to.
     */
    var w = 0
    var h = 0
    /**
     * Delay between frames in milliseconds; 1000 means 1 fps. It changes only when the user
     * releases sbSpeed.
     */
    var mTimeToNextFrame = 1_000L
    /**
     * Notified of moves, removals and the finished load, so the manage list matches mBitmaps.
     */
    var mManageImageAdapter: ManageImageAdapter? = null
    lateinit var mItemTouchHelper: ItemTouchHelper
    /**
     * Built on the first click, because the slide distance depends on the button's x position at
     * that moment.
     */
    private var mAnimAdjustSpeed: ObjectAnimator? = null
    private var mAnimAdjustDirection: ObjectAnimator? = null
    var mDirection = DIRECT_FORWARD
    /**
     * Leg of DIRECT_LOOP: DIRECT_FORWARD moves toward the last frame, DIRECT_BACKWARD back toward the first.
     */
    private var mSubDirect = DIRECT_FORWARD
    /**
     * The one sticker in edit mode. Each method that changes it first turns edit off on the
     * previous sticker.
     */
    private var mCurrentSticker: StickerView? = null
    /**
     * 56dp and 256dp in pixels, used as the slide distance of the panels.
     */
    private var mDimenSubToolHeight56 = 56f.dp2px().toFloat()
    private var mDimenSubToolHeight256 = 256f.dp2px().toFloat()
    /**
     * Sticker views in the order they were added; delete removes a view from both this list and
     * the container.
     */
    var mStickerViews = arrayListOf<StickerView>()
    /**
     * Counts frames emitted during loading; saveGif and saveVideo reset it to 0 before each
     * export.
     */
    var mProgress = 0
    var mFilterAdjuster: GPUImageFilterTools.FilterAdjuster? = null
    /**
     * Number of photos requested, missing files included, used as the percent denominator.
     * Example: with 4 photos and one missing file the messages read 25%, 50% and 75%.
     */
    private var mBitmapCount = 0
    /**
     * Set when loading finishes while the fragment is paused; onResume then completes the setup.
     */
    private var isDecoded = false
    /**
     * Checked in onResume; when it is true the loading dialog is dismissed and this fragment is
     * removed.
     */
    var isSaved = false

    /**
     * One dialog instance shared by frame loading and by both exports.
     */
    val mLoadingDialog = LoadingDialog()
    /**
     * True from onResume to onPause; decides whether a finished load is applied at once or
     * deferred.
     */
    var isOnScreen = true

    /**
     * Cleared in onDestroy.
     */
    val mDisposable = CompositeDisposable()

    /**
     * Countdown that shows the error before leaving the editor. Used when no frame loaded, loading
     * failed, or a video export failed.
     */
    val mTimer by lazy { PhotoToGifTimerProvider(this)() }

    /**
     * Slides the frame control bar up by 56dp. onFilter and onAdjust start it and the other tools
     * resume it, so the bar stays raised only while the filter or adjust panel is open.
     */
    private val mAnimFrameControl by lazy {
        val anim = ObjectAnimator.ofFloat(requireView().findViewById<ConstraintLayout>(R.id.layout_frame_control), "translationY", 0f, -mDimenSubToolHeight56)
        // Each half lasts 300 ms, so a full open and close takes 600 ms.
        anim.duration = 300L
        // One repeat. With REVERSE, start()
        // plays the forward half, onAnimationRepeat pauses it there, and resume() plays it back.
        // All panel animators below follow this pattern.
        anim.repeatCount = 1
        anim.repeatMode = ObjectAnimator.REVERSE
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.addListener(this)
        anim
    }
    /**
     * Slides the manage panel from 256dp below into place; the reverse half slides it back out.
     */
    private val mAnimSubManage by lazy {
        val anim = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.sub_tool_manage), "translationY", mDimenSubToolHeight256, 0f)
        anim.duration = 300L
        anim.repeatCount = 1
        anim.repeatMode = ObjectAnimator.REVERSE
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.addListener(this)
        anim
    }
    private val mAnimSubCrop by lazy {
        val anim = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.sub_tool_crop), "translationY", mDimenSubToolHeight56, 0f)
        anim.duration = 300L
        anim.repeatCount = 1
        anim.repeatMode = ObjectAnimator.REVERSE
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.addListener(this)
        anim
    }
    private val mAnimSubFilter by lazy {
        val anim = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.sub_tool_filter), "translationY", mDimenSubToolHeight56, 0f)
        anim.duration = 300L
        anim.repeatCount = 1
        anim.repeatMode = ObjectAnimator.REVERSE
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.addListener(this)
        anim
    }
    private val mAnimSubAdjust by lazy {
        val anim = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.sub_tool_adjust), "translationY", mDimenSubToolHeight56, 0f)
        anim.duration = 300L
        anim.repeatCount = 1
        anim.repeatMode = ObjectAnimator.REVERSE
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.addListener(this)
        anim
    }
    /**
     * Not private, unlike the other panel animators, but wired the same way and paused by
     * onAnimationRepeat.
     */
    val mAnimSubSticker by lazy {
        val anim = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.sub_tool_sticker), "translationY", mDimenSubToolHeight256, 0f)
        anim.duration = 300L
        anim.repeatCount = 1
        anim.repeatMode = ObjectAnimator.REVERSE
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.addListener(this)
        anim
    }

    override fun layout(): Int = R.layout.fragment_maker

    /**
     * Order matters here: the click listeners and the runnable exist before the layout listener
     * can start loading frames. The preview uses CENTER_INSIDE on a white background, which
     * matches the letterboxed frames.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_title).text = getString(R.string.editor)
        requireView().findViewById<AppCompatImageView>(R.id.img_right).beVisible()
        requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setScaleType(GPUImage.ScaleType.CENTER_INSIDE)
        requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setBackgroundColor(255f, 255f, 255f)
        initActions()
        ensureBackgroundThread(PhotoToGifManageImageSetup(this))
        ensureBackgroundThread(PhotoToGifFilterAdapterSetup(this))
        ensureBackgroundThread(StickerSetup(this))
        ensureBackgroundThread {
            w = requireView().findViewById<GPUImageView>(R.id.gpu_image_view).width
        }
        ensureBackgroundThread {
            h = requireView().findViewById<GPUImageView>(R.id.gpu_image_view).height
        }
        ensureBackgroundThread {
            mFilterAdjuster = GPUImageFilterTools.FilterAdjuster(GPUImageFilter())
        }
        mFadeInFromLeft = AnimationUtils.loadAnimation(mainActivity, R.anim.fade_in_from_left)
        mHandler = Handler()
        // The runnable reposts itself first, so the next tick is already queued while this one
        // updates the seek bar. Setting sbFrame's progress fires onProgressChanged, which shows
        // that frame. The index then moves for the next tick, and mDirection is read fresh each
        // time.
        mRunnable = Runnable {
            mHandler?.postDelayed(mRunnable!!, mTimeToNextFrame)
            requireView().findViewById<SeekBar>(R.id.sbFrame)?.progress = mCurrentBitmap
            // Example with 3 frames: forward shows 0,1,2,0 and so on; backward shows 2,1,0,2 and
            // so on; loop shows 0,1,2,1,0,1, so each end frame appears once per bounce.
            when (mDirection) {
                DIRECT_BACKWARD -> {
                    mCurrentBitmap--
                    if (mCurrentBitmap == -1) {
                        mCurrentBitmap = mBitmaps.size - 1
                    }
                }
                DIRECT_LOOP -> {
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
                else -> {
                    mCurrentBitmap++
                    if (mCurrentBitmap == mBitmaps.size) {
                        mCurrentBitmap = 0
                    }
                }
            }
        }
        // Loading starts from the preview's global layout callback and receives the photo list;
        // without the argument nothing loads.
        arguments?.getParcelableArrayList<Photo>("images")?.let { images ->
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view).viewTreeObserver.addOnGlobalLayoutListener(GpuImageLayoutListener(images, this))
        }
    }

    /**
     * Wires every click handler once per view. Many handlers close a panel by resuming its
     * animator, which was paused halfway when it opened.
     */
    private fun initActions() {
        onBackPress()
        requireView().findViewById<AppCompatImageView>(R.id.img_left).setOnClickListener {
            pauseGIF()
            showConfirmBackDialog()
        }
        requireView().findViewById<AppCompatImageView>(R.id.img_right).setOnClickListener {
            pauseGIF()
            showSaveDialog()
        }
        // Tapping the preview only pauses; the separate play button resumes.
        requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setOnClickListener {
            pauseGIF()
        }
        requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).setOnClickListener {
            resumeGIF()
        }
        requireView().findViewById<ToolsView>(R.id.tools_view).setToolsViewClickListener(this)
        // Closes the manage panel: resume plays the reverse half, and onAnimationEnd then hides
        // the panel.
        requireView().findViewById<AppCompatImageView>(R.id.img_close).setOnClickListener {
            requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.MANAGE)
            mAnimSubManage.resume()
        }
        // Toggles the speed controls. Opening slides this button left by its own x so it lands at
        // the left edge, and onAnimationRepeat pauses it there. Closing resumes the slide back and
        // brings the direction button back.
        requireView().findViewById<LinearLayout>(R.id.adjust_speed).setOnClickListener { v ->
            if (requireView().findViewById<ConstraintLayout>(R.id.layout_speed_control).visibility == View.GONE) {
                if (mAnimAdjustSpeed == null) {
                    mAnimAdjustSpeed = ObjectAnimator.ofFloat(v, "translationX", 0f, -requireView().findViewById<LinearLayout>(R.id.adjust_speed).x)
                    mAnimAdjustSpeed?.duration = 300L
                    mAnimAdjustSpeed?.repeatCount = 1
                    mAnimAdjustSpeed?.repeatMode = ObjectAnimator.REVERSE
                    mAnimAdjustSpeed?.addListener(this)
                    mAnimAdjustSpeed?.start()
                    requireView().findViewById<LinearLayout>(R.id.adjust_direction).beInvisible()
                    requireView().findViewById<ConstraintLayout>(R.id.layout_speed_control).beVisible()
                    requireView().findViewById<ConstraintLayout>(R.id.layout_speed_control).startAnimation(mFadeInFromLeft)
                } else {
                    mAnimAdjustSpeed?.start()
                    requireView().findViewById<LinearLayout>(R.id.adjust_direction).beInvisible()
                    requireView().findViewById<ConstraintLayout>(R.id.layout_speed_control).beVisible()
                    requireView().findViewById<ConstraintLayout>(R.id.layout_speed_control).startAnimation(mFadeInFromLeft)
                }
            } else {
                mAnimAdjustSpeed?.resume()
                requireView().findViewById<ConstraintLayout>(R.id.layout_speed_control).beGone()
                requireView().findViewById<LinearLayout>(R.id.adjust_direction).beVisible()
            }
        }
        requireView().findViewById<SeekBar>(R.id.sbSpeed).setOnSeekBarChangeListener(this)
        // Same toggle pattern as the speed button, for the direction controls; each button hides
        // the other while its controls are open.
        requireView().findViewById<LinearLayout>(R.id.adjust_direction).setOnClickListener { v ->
            if (requireView().findViewById<ConstraintLayout>(R.id.layout_direction_control).visibility == View.GONE) {
                if (mAnimAdjustDirection == null) {
                    mAnimAdjustDirection = ObjectAnimator.ofFloat(v, "translationX", 0f, -requireView().findViewById<LinearLayout>(R.id.adjust_direction).x)
                    mAnimAdjustDirection?.duration = 300L
                    mAnimAdjustDirection?.repeatCount = 1
                    mAnimAdjustDirection?.repeatMode = ObjectAnimator.REVERSE
                    mAnimAdjustDirection?.addListener(this)
                    mAnimAdjustDirection?.start()
                    requireView().findViewById<LinearLayout>(R.id.adjust_speed).beInvisible()
                    requireView().findViewById<ConstraintLayout>(R.id.layout_direction_control).beVisible()
                    requireView().findViewById<ConstraintLayout>(R.id.layout_direction_control).startAnimation(mFadeInFromLeft)
                } else {
                    mAnimAdjustDirection?.start()
                    requireView().findViewById<LinearLayout>(R.id.adjust_speed).beInvisible()
                    requireView().findViewById<ConstraintLayout>(R.id.layout_direction_control).beVisible()
                    requireView().findViewById<ConstraintLayout>(R.id.layout_direction_control)
                        .startAnimation(mFadeInFromLeft)
                }
            } else {
                mAnimAdjustDirection?.resume()
                requireView().findViewById<ConstraintLayout>(R.id.layout_direction_control).beGone()
                requireView().findViewById<LinearLayout>(R.id.adjust_speed).beVisible()
            }
        }
        // Switching to backward jumps to the last frame. setImage is also called directly, because
        // setting progress to its current value does not fire onProgressChanged.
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
        // Loop restarts at frame 0 on its forward leg, so an earlier backward leg does not carry
        // over.
        requireView().findViewById<AppCompatImageView>(R.id.img_loop).setOnClickListener {
            requireView().findViewById<AppCompatImageView>(R.id.img_backward).setImageResource(R.drawable.direct_backward_off)
            requireView().findViewById<AppCompatImageView>(R.id.img_forward).setImageResource(R.drawable.direct_forward_off)
            requireView().findViewById<AppCompatImageView>(R.id.img_loop).setImageResource(R.drawable.direct_loop_on)
            mDirection = DIRECT_LOOP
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
        // Each preset fixes the crop box to that width:height ratio; free style clears both the
        // lock and the ratio.
        requireView().findViewById<AppCompatImageView>(R.id.img_crop_1_1).setOnClickListener {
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
        // The crop result arrives in onCropImageComplete, which onCrop registered as the listener.
        requireView().findViewById<TextView>(R.id.tv_action_crop).setOnClickListener {
            requireView().findViewById<CropImageView>(R.id.civ_main).getCroppedImageAsync()
        }
        // Leaves crop mode without applying anything: both animators play back, the play button
        // returns and the crop view is emptied.
        requireView().findViewById<TextView>(R.id.tv_action_exit).setOnClickListener {
            mAnimSubCrop.resume()
            mAnimFrameControl.resume()
            requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beVisible()
            requireView().findViewById<CropImageView>(R.id.civ_main).beGone()
            requireView().findViewById<CropImageView>(R.id.civ_main).clearImage()
            requireView().findViewById<LinearLayout>(R.id.toolbar_crop).beGone()
            requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.CROP)
        }
        requireView().findViewById<AppCompatImageView>(R.id.img_close_sticker).setOnClickListener {
            requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.STICKER)
            mAnimSubSticker.resume()
        }
        // The overlay appears only with the manage and sticker panels (see onAnimationStart), so a
        // tap outside closes whichever of the two is open.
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
     * The root view is made focusable and given focus so that it receives key events. Back is
     * handled on ACTION_UP: it closes the first open panel in the order manage, crop, filter,
     * sticker, adjust, and asks for confirmation when no panel is open. Returning true consumes
     * the back key; every other key returns false.
     */
    private fun onBackPress() {
        view?.let {
            it.isFocusableInTouchMode = true
            it.requestFocus()
            it.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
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
                } else false
            }
        }
    }

    private fun pauseGIF() {
        if (isGifRunning) {
            isGifRunning = false
            mHandler?.removeCallbacks(mRunnable!!)
            requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beVisible()
        }
    }

    /**
     * Posts with no delay, so the first frame step happens at once and later ones wait
     * mTimeToNextFrame.
     */
    private fun resumeGIF() {
        if (!isGifRunning) {
            isGifRunning = true
            mHandler?.post(mRunnable!!)
            requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beGone()
        }
    }

    /**
     * Fits the source inside dstWidth×dstHeight while keeping its ratio, centred on a new
     * transparent ARGB_8888 bitmap. Example: 1000×500 into 720×1280 scales to 720×360 and draws it
     * at y = 460. Example: 500×1000 into 720×720 scales to 360×720 at x = 180. Equal ratios scale
     * directly, and integer division truncates the scaled side.
     */
    fun resizeBitmap(srcBitmap: Bitmap, dstWidth: Int, dstHeight: Int): Bitmap {
        val ratioSrc = srcBitmap.width / srcBitmap.height.toDouble()
        val ratioDst = dstWidth / dstHeight.toDouble()
        return when {
            ratioDst < ratioSrc -> {
                val scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstWidth * srcBitmap.height / srcBitmap.width, false)
                val bitmapWithOverlay = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmapWithOverlay)
                canvas.drawBitmap(scaledBitmap, ((canvas.width - scaledBitmap.width) / 2).toFloat(), ((canvas.height - scaledBitmap.height) / 2).toFloat(), null)
                bitmapWithOverlay
            }
            ratioDst > ratioSrc -> {
                val scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, dstHeight * srcBitmap.width / srcBitmap.height, dstHeight, false)
                val bitmapWithOverlay = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmapWithOverlay)
                canvas.drawBitmap(scaledBitmap, ((canvas.width - scaledBitmap.width) / 2).toFloat(), ((canvas.height - scaledBitmap.height) / 2).toFloat(), null)
                bitmapWithOverlay
            }
            else -> {
                Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstHeight, false)
            }
        }
    }

    /**
     * Snapshots the whole sticker container, scales the frame to w×h and draws the overlay's
     * centre on top of it. The parameters w and h shadow the fields of the same names.
     */
    fun drawSticker(bitmap: Bitmap, w: Int, h: Int): Bitmap {
        val stickers = requireView().findViewById<FrameLayout>(R.id.sticker_container).getBitmapFromView()
        val result = Bitmap.createScaledBitmap(bitmap, w, h, false)
        val canvas = Canvas(result)
        val stickersResize = resizeBitmapSticker(stickers, w, h)
        // The w×h window is taken from the middle of the overlay. Example: a 1280×1280 overlay on
        // 720×1280 starts at x = 280.
        canvas.drawBitmap(Bitmap.createBitmap(stickersResize, (stickersResize.width - w) / 2, (stickersResize.height - h) / 2, w, h), 0f, 0f, null)
        return result
    }

    /**
     * Scales the overlay so that it covers the target: one side matches and the other is equal or
     * larger. Example: 1080×1920 into 480×640 gives 480×853, and drawSticker then takes rows from
     * y = 106.
     */
    private fun resizeBitmapSticker(srcBitmap: Bitmap, dstWidth: Int, dstHeight: Int): Bitmap {
        val ratioSrc = srcBitmap.width / srcBitmap.height.toDouble()
        val ratioDst = dstWidth / dstHeight.toDouble()
        return when {
            ratioDst > ratioSrc -> Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstWidth * srcBitmap.height / srcBitmap.width, false)
            ratioDst < ratioSrc -> Bitmap.createScaledBitmap(srcBitmap, dstHeight * srcBitmap.width / srcBitmap.height, dstHeight, false)
            else -> Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstHeight, false)
        }
    }

    /**
     * New stickers go into the container and become the one in edit mode. Delete removes the view
     * from both the list and the container.
     */
    fun addStickerView(bitmap: Bitmap) {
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

    private fun setCurrentEdit(stickerView: StickerView) {
        mCurrentSticker?.setInEdit(false)
        mCurrentSticker = stickerView
        stickerView.setInEdit(true)
    }

    /**
     * Hides and clears only the crop UI; callers resume the animators they need.
     */
    private fun exitCropMode() {
        requireView().findViewById<LinearLayout>(R.id.toolbar_crop).beGone()
        requireView().findViewById<CropImageView>(R.id.civ_main).beGone()
        requireView().findViewById<CropImageView>(R.id.civ_main).clearImage()
    }

    /**
     * Before the background task starts, the current frame with the preview's filter applied is
     * shown on img_cover. The quality argument is not passed to the GIF task, and exceptions here
     * are only logged.
     */
    private fun saveGif(quality: Int, exportWidth: Int, exportHeight: Int) {
        try {
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view)?.let {
                requireView().findViewById<AppCompatImageView>(R.id.img_cover).beVisible()
                requireView().findViewById<AppCompatImageView>(R.id.img_cover)
                    .setImageBitmap(it.gpuImage.getBitmapWithFilterApplied(mBitmaps[mCurrentBitmap]))
            }
            mProgress = 0
            mLoadingDialog.show(mainActivity.supportFragmentManager, LoadingDialog::class.java.name)
            ensureBackgroundThread(PhotoToGifSaveGifTask(this, exportWidth, exportHeight))
        } catch (e: Exception) {
            Log.e("TAG", "Exception ${e.message}")
        }
    }

    /**
     * The encoder is closed before the path is given to scanFile, so the scan works on the
     * finished file; GifSavedCallback handles the outcome.
     */
    fun saveGIFComplete(encoder: GifEncoder, file: File) {
        encoder.close()
        scanFile(mainActivity, file.path, GifSavedCallback(this, file))
    }

    /**
     * Same preparation as saveGif, but it passes quality to the task, and a failure here starts
     * the error countdown.
     */
    private fun saveVideo(quality: Int, exportWidth: Int, exportHeight: Int) {
        try {
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view)?.let {
                requireView().findViewById<AppCompatImageView>(R.id.img_cover).beVisible()
                requireView().findViewById<AppCompatImageView>(R.id.img_cover)
                    .setImageBitmap(it.gpuImage.getBitmapWithFilterApplied(mBitmaps[mCurrentBitmap]))
            }
            mProgress = 0
            mLoadingDialog.show(mainActivity.supportFragmentManager, LoadingDialog::class.java.name)
            ensureBackgroundThread(PhotoToGifSaveVideoTask(this, exportWidth, exportHeight, quality))
        } catch (e: Exception) {
            mTimer.start()
        }
    }

    /**
     * Hands frame rate, size and quality to VideoEndec; progress and the outcome come back through
     * PhotoToGifEncodeVideoListener.
     */
    fun encodeVideo(frameRate: Float, exportWidth: Int, exportHeight: Int, quality: Int) {
        VideoEndec(mainActivity)
            .encode(
                frameRate,
                Pair(exportWidth, exportHeight),
                quality,
                PhotoToGifEncodeVideoListener(this)
            )
    }

    /**
     * Yes leads to the save dialog; No leaves the editor through the activity's back handling
     * without saving.
     */
    private fun showConfirmBackDialog() {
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
     * Every sticker leaves edit mode first, so the container is not in edit state when drawSticker
     * snapshots it. Dialog type 0 exports a GIF and type 1 a video; any other type does nothing.
     * The dialog starts with the current delay.
     */
    private fun showSaveDialog() {
        mStickerViews.forEach { it.setInEdit(false) }
        val width = 480
        // Suggested export size: 480 wide with the frames' aspect ratio, which is the preview's
        // until a crop sets it. Example: a 1080×1440 view gives 480×640.
        val height = mBitmaps.firstOrNull()?.let { width * it.height / it.width } ?: width * requireView().findViewById<GPUImageView>(R.id.gpu_image_view).height / requireView().findViewById<GPUImageView>(R.id.gpu_image_view).width
        val dialog = SaveDialog(mainActivity) {
            if (it.type == 0) {
                saveGif(it.quality, it.width, it.height)
            } else if (it.type == 1) {
                saveVideo(it.quality, it.width, it.height)
            }
        }
        dialog.show()
        dialog.setResolution(width, height)
        dialog.setSpeed(mTimeToNextFrame)
    }

    /**
     * An empty result starts the error countdown and leaves the dialog up; otherwise the dialog
     * closes after 500 ms. sbFrame's max is size-1, so every progress value is a valid index.
     */
    private fun loadBitmapSuccessful() {
        mManageImageAdapter?.notifyDataSetChanged()
        if (mBitmaps.isEmpty()) {
            mTimer.start()
        } else {
            Handler().postDelayed({ mLoadingDialog.dismiss() }, 500)
            requireView().findViewById<SeekBar>(R.id.sbFrame).max = mBitmaps.size - 1
            requireView().findViewById<SeekBar>(R.id.sbFrame).setOnSeekBarChangeListener(this)
            // Converts the delay back into sbSpeed's scale, with integer division first. Example:
            // 1000 ms gives 1 fps and progress 0; 200 ms gives 5 fps and progress 40.
            requireView().findViewById<SeekBar>(R.id.sbSpeed).progress = ((1_000 / mTimeToNextFrame).toDouble() * 10 - 10).toInt()
            requireView().findViewById<TextView>(R.id.tvTotalFrame).text = mBitmaps.size.toString()
            requireView().findViewById<TextView>(R.id.tv_number_image).text = getString(R.string.number_image, mBitmaps.size, 100)
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setImage(mBitmaps[0])
        }
    }

    /**
     * Paths that no longer exist are skipped with an empty source, so mBitmaps can end up shorter
     * than the photo list.
     */
    fun getBitmapObservable(photos: ArrayList<Photo>): Observable<Bitmap> {
        mBitmapCount = photos.size
        return Observable.fromIterable(photos)
            .flatMap { photo ->
                if (File(photo.path).exists())
                    // The flatMap sources are synchronous, so frames keep the order of the photos.
                    // Each frame is letterboxed to the view size, so all frames share one size.
                    Observable.just(resizeBitmap(loadBitmapUsingGlide(photo.path, w, h), w, h))
                else
                    Observable.empty<Bitmap>()
            }
    }

    /**
     * Adds frames as they arrive and updates the percent shown. A load that completes while paused
     * is finished later by onResume, and an error starts the error countdown.
     */
    fun getBitmapObserver(): DisposableObserver<Bitmap> {
        return object : DisposableObserver<Bitmap>() {
            override fun onNext(t: Bitmap) {
                mProgress++
                val percent = (mProgress.toDouble() / mBitmapCount.toDouble() * 100).roundToInt()
                mLoadingDialog.updateMessage("$percent% Processing")
                mBitmaps.add(t)
            }

            override fun onComplete() {
                if (isOnScreen) {
                    loadBitmapSuccessful()
                } else isDecoded = true
            }

            override fun onError(e: Throwable) {
                FlurryAgent.logEvent("PhotoToGif " + e.localizedMessage)
                mTimer.start()
            }
        }
    }

    /**
     * Example: a move from 0 to 2 on [A,B,C] removes A to give [B,C] and inserts it at 2, giving
     * [B,C,A].
     */
    override fun onManageMove(fromPosition: Int, toPosition: Int) {
        // Moves the frame, as notifyItemMoved shows it, and then rewinds the preview to frame 0.
        mBitmaps.add(toPosition, mBitmaps.removeAt(fromPosition))
        mManageImageAdapter?.notifyItemMoved(fromPosition, toPosition)
        mCurrentBitmap = 0
        requireView().findViewById<SeekBar>(R.id.sbFrame).progress = 0
        requireView().findViewById<GPUImageView>(R.id.gpu_image_view).gpuImage.deleteImage()
        requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setImage(mBitmaps[mCurrentBitmap])
    }

    /**
     * -1 means no position and is ignored. The last frame cannot be removed. Only removing frame 0
     * refreshes the preview image; the seek bar's max and both counters follow the new size.
     */
    override fun onManageRemove(position: Int) {
        if (position != -1) {
            if (mBitmaps.size > 1) {
                mBitmaps.removeAt(position)
                mManageImageAdapter?.notifyItemRemoved(position)
                if (position == 0) {
                    requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setImage(mBitmaps[0])
                }
                requireView().findViewById<SeekBar>(R.id.sbFrame).max = mBitmaps.size - 1
                requireView().findViewById<TextView>(R.id.tvTotalFrame).text = mBitmaps.size.toString()
                requireView().findViewById<TextView>(R.id.tv_number_image).text = getString(R.string.number_image, mBitmaps.size, 100)
            } else {
                showToast("Can't remove")
            }
        }
    }

    /**
     * Pauses the animator at its turning point, which leaves the panel open. A later resume()
     * plays the reverse half back. Every animator in this fragment adds this listener.
     */
    override fun onAnimationRepeat(animation: Animator?) {
        if (animation == mAnimAdjustSpeed) {
            mAnimAdjustSpeed?.pause()
        } else if (animation == mAnimAdjustDirection) {
            mAnimAdjustDirection?.pause()
        } else if (animation == mAnimSubManage) {
            mAnimSubManage.pause()
        } else if (animation == mAnimSubCrop) {
            mAnimSubCrop.pause()
        } else if (animation == mAnimSubFilter) {
            mAnimSubFilter.pause()
        } else if (animation == mAnimSubSticker) {
            mAnimSubSticker.pause()
        } else if (animation == mAnimSubAdjust) {
            mAnimSubAdjust.pause()
        } else if (animation == mAnimFrameControl) {
            mAnimFrameControl.pause()
        }
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    /**
     * Runs after the reverse half has played. Setting the panel INVISIBLE is how the tool handlers
     * later recognise it as closed, and the manage and sticker panels also remove the overlay.
     */
    override fun onAnimationEnd(animation: Animator?) {
        if (animation == mAnimSubManage) {
            requireView().findViewById<View>(R.id.sub_tool_manage).beInvisible()
            requireView().findViewById<View>(R.id.view_overlay).beGone()
        } else if (animation == mAnimSubCrop) {
            requireView().findViewById<View>(R.id.sub_tool_crop).beInvisible()
        } else if (animation == mAnimSubAdjust) {
            requireView().findViewById<View>(R.id.sub_tool_adjust).beInvisible()
        } else if (animation == mAnimSubSticker) {
            requireView().findViewById<View>(R.id.sub_tool_sticker).beInvisible()
            requireView().findViewById<View>(R.id.view_overlay).beGone()
        } else if (animation == mAnimSubFilter) {
            requireView().findViewById<View>(R.id.sub_tool_filter).beInvisible()
        }
    }

    /**
     * Shows the overlay behind the manage and sticker panels so that a tap outside can close them.
     */
    override fun onAnimationStart(animation: Animator?) {
        if (animation == mAnimSubManage) {
            requireView().findViewById<View>(R.id.view_overlay).beVisible()
        } else if (animation == mAnimSubSticker) {
            requireView().findViewById<View>(R.id.view_overlay).beVisible()
        }
    }

    /**
     * Dragging the frame bar stops playback, so the runnable does not fight the user for the
     * position.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        when (seekBar?.id) {
            R.id.sbFrame -> {
                pauseGIF()
            }
        }
    }

    /**
     * The speed label shows (progress+10)/10 rounded; progress 40 gives 5 fps. Frame changes,
     * whether from the user or from the runnable, replace the preview image with that frame.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        when (seekBar?.id) {
            R.id.sbSpeed -> requireView().findViewById<TextView>(R.id.tvFPS).text =
                resources.getString(R.string.number_fps, ((progress + 10).toDouble() / 10.0).roundToLong())
            R.id.sbFrame -> {
                mCurrentBitmap = progress
                requireView().findViewById<TextView>(R.id.tvCurrentFrame).text = (mCurrentBitmap + 1).toString()
                requireView().findViewById<GPUImageView>(R.id.gpu_image_view).gpuImage.deleteImage()
                requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setImage(mBitmaps[mCurrentBitmap])
            }
        }
    }

    /**
     * The delay is applied only on release and uses the fps rounded first. Example: progress 25
     * gives 3.5, rounded to 4, so 250 ms; progress 0 gives 1000 ms.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        when (seekBar?.id) {
            R.id.sbSpeed -> mTimeToNextFrame = 1_000 / ((requireView().findViewById<SeekBar>(R.id.sbSpeed).progress + 10).toDouble() / 10)
                .roundToLong()
        }
    }

    /**
     * The crop box chosen on the current frame is applied to every other frame: each is loaded
     * into civ_main and its croppedImage read back. This matches because all frames share one
     * size. The current frame then takes the async result, and crop mode closes.
     */
    override fun onCropImageComplete(view: CropImageView?, result: CropImageView.CropResult?) {
        result?.cropRect?.let { cropRect ->
            for (i in 0 until mBitmaps.size) {
                if (i != mCurrentBitmap) {
                    requireView().findViewById<CropImageView>(R.id.civ_main).setImageBitmap(mBitmaps[i])
                    requireView().findViewById<CropImageView>(R.id.civ_main).setCropRect(cropRect)
                    mBitmaps[i] = requireView().findViewById<CropImageView>(R.id.civ_main).croppedImage
                }
            }
        }
        result?.bitmap?.let { bitmap ->
            mBitmaps[mCurrentBitmap] = bitmap
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view).gpuImage.deleteImage()
            requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setImage(mBitmaps[mCurrentBitmap])
            mAnimSubCrop.resume()
            mAnimFrameControl.resume()
            exitCropMode()
            requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beVisible()
            requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.CROP)
        }
    }

    /**
     * INVISIBLE means the panel is closed. resume() has no effect on an animator that is not
     * paused, so calling it on every other panel closes only the one that is open. start() then
     * plays this panel's opening half, and playback pauses.
     */
    override fun onManage() {
        if (requireView().findViewById<View>(R.id.sub_tool_manage).visibility == View.INVISIBLE) {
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
     * Opens crop on the frame the seek bar shows, registers this fragment for the result and hides
     * the play button. The else branch leaves crop mode without applying it.
     */
    override fun onCrop() {
        if (requireView().findViewById<View>(R.id.sub_tool_crop).visibility == View.INVISIBLE) {
            mAnimSubManage.resume()
            mAnimSubFilter.resume()
            mAnimSubSticker.resume()
            mAnimSubAdjust.resume()
            mAnimFrameControl.resume()
            requireView().findViewById<View>(R.id.sub_tool_crop).beVisible()
            mAnimSubCrop.start()
            requireView().findViewById<CropImageView>(R.id.civ_main).beVisible()
            // Crop always starts from the frame sbFrame shows. After playback mCurrentBitmap is
            // one ahead of it, and onCropImageComplete puts the result at mCurrentBitmap.
            mCurrentBitmap = requireView().findViewById<SeekBar>(R.id.sbFrame).progress
            requireView().findViewById<CropImageView>(R.id.civ_main)
                .setImageBitmap(mBitmaps[requireView().findViewById<SeekBar>(R.id.sbFrame).progress])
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
     * Starts the frame control together with the filter panel so the bar rises with it; playback
     * is not paused here.
     */
    override fun onFilter() {
        if (requireView().findViewById<View>(R.id.sub_tool_filter).visibility == View.INVISIBLE) {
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
     * Same pattern as onManage for the sticker panel; playback pauses so the stickers are placed
     * over a still frame.
     */
    override fun onSticker() {
        if (requireView().findViewById<View>(R.id.sub_tool_sticker).visibility == View.INVISIBLE) {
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
     * Same pattern as onFilter: the adjust panel opens together with the raised frame control.
     */
    override fun onAdjust() {
        if (requireView().findViewById<View>(R.id.sub_tool_adjust).visibility == View.INVISIBLE) {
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
     * From here a finished load is deferred through isDecoded instead of touching the UI.
     */
    override fun onPause() {
        super.onPause()
        isOnScreen = false
        pauseGIF()

    }

    /**
     * Completes a load that finished while the fragment was paused. After a finished save, it
     * dismisses the loading dialog and removes this fragment.
     */
    override fun onResume() {
        super.onResume()
        isOnScreen = true
        if (isDecoded) {
            isDecoded = false
            loadBitmapSuccessful()
        }
        if (isSaved) {
            mLoadingDialog.dismiss()
            mainActivity.removeFragment(this, javaClass.name)
        }
    }

    /**
     * Stops the playback loop and disposes every subscription added to mDisposable.
     */
    override fun onDestroy() {
        super.onDestroy()
        mHandler?.removeCallbacks(mRunnable!!)
        mDisposable.clear()
    }
}
