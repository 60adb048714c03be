/*
 * Shows a three-column grid of device photos, GIFs or videos, depending on the type passed to
 * instance, and routes each pick to the next screen. Tapping a GIF or video replaces this fragment
 * with the editor or trimmer for it. Tapping a photo adds it to mPhotosSelected, which also backs
 * a horizontal strip in a bottom panel that slides open while the list is non-empty. The
 * id-to-position map keeps that strip and the grid's selection marks in step. A zoom icon expands
 * an item's thumbnail to full screen and then swaps in a full-size photo; a close animation built
 * at that moment brings the thumbnail back.
 */
package com.qualeren.gifmaker.ui.fragment

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.util.LongSparseArray
import android.view.KeyEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.adapter.MediaPickerAdapter
import com.qualeren.gifmaker.adapter.PhotoSelectedAdapter
import com.qualeren.gifmaker.base.BaseFragment
import com.qualeren.gifmaker.extension.beGone
import com.qualeren.gifmaker.extension.beVisible
import com.qualeren.gifmaker.extension.dp2px
import com.qualeren.gifmaker.extension.screenHeight
import com.qualeren.gifmaker.extension.screenWidth
import com.qualeren.gifmaker.extension.showInterAdsWithCallback
import com.qualeren.gifmaker.model.Gif
import com.qualeren.gifmaker.model.Medium
import com.qualeren.gifmaker.model.Photo
import com.qualeren.gifmaker.model.Video
import com.qualeren.gifmaker.ui.dialog.LoadingDialog
import com.qualeren.gifmaker.util.MediaFetcher

import kotlinx.android.synthetic.main.fragment_media_picker.*

class MediaPickerFragment : BaseFragment(), MediaPickerAdapter.OnItemClickListener {

    companion object {
        const val TYPE_IMAGE = 0
        const val TYPE_GIF = 1
        const val TYPE_VIDEO = 2

        /**
         * Stores the type under the "type" key, which onViewCreated reads. A value other than the
         * three constants leaves the title unchanged and falls back to loading photos.
         */
        fun instance(type: Int): MediaPickerFragment {
            val fragment = MediaPickerFragment()
            val bundle = Bundle()
            bundle.putInt("type", type)
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var mMediaPickerAdapter: MediaPickerAdapter
    private lateinit var mPhotoSelectedAdapter: PhotoSelectedAdapter

    private val mMediaFetcher: MediaFetcher by lazy { MediaFetcher(mainActivity) }
    private val mPhotosSelected: MutableList<Photo> by lazy { ArrayList<Photo>() }
    // Height in pixels of the opened bottom panel, taken from 148dp; slideView animates between
    // this and 0.
    private var mBottomRecyclerHeight = dp2px(148f)

    // True from the start of the open-zoom animation until the close animation starts; img_back
    // only runs the close animation while it is set.
    private var isShowPhoto = false
    internal val mLoadingDialog: LoadingDialog by lazy { LoadingDialog() }

    // Built by initCloseZoomPhoto on each zoom, so it always returns the photo to the item that
    // was opened last.
    internal var mClosePhotoAnimSet: AnimatorSet? = null
    internal var mLastClickTime = 0L

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Click listeners are set before the adapters are created; they read the adapters only
        // when clicked.
        initActions()

        arguments?.also {
            when (it.getInt("type")) {
                TYPE_IMAGE -> {
                    tv_title.text = getString(R.string.pick_photo)
                    img_right.beVisible()
                }
                TYPE_GIF -> tv_title.text = getString(R.string.pick_gif)
                TYPE_VIDEO -> tv_title.text = getString(R.string.pick_video)
            }

            // groupBy keeps the first-seen order of buckets and the order inside each, so buckets
            // A, B, A become A, A, B; each album's items then sit next to each other in the grid.
            val mediums: List<Medium> = when (it.getInt("type")) {
                TYPE_IMAGE -> mMediaFetcher.getPhotos()
                TYPE_GIF -> mMediaFetcher.getGIFs()
                TYPE_VIDEO -> mMediaFetcher.getVideos()
                else -> mMediaFetcher.getPhotos()
            }.groupBy { medium -> medium.bucketID }.values.flatten()
            if (mediums.isEmpty()) tv_empty.beVisible()

            val gridLayoutManager = GridLayoutManager(mainActivity, 3)
            mMediaPickerAdapter = MediaPickerAdapter(mainActivity, mediums, this)
            mMediaPickerAdapter.setGridLayoutManager(gridLayoutManager)
            rv_photo.layoutManager = gridLayoutManager
            rv_photo.adapter = mMediaPickerAdapter

            // Called with the strip position of the photo to remove; -1 is ignored.
            mPhotoSelectedAdapter = PhotoSelectedAdapter(mainActivity, mPhotosSelected) { position ->
                if (position != -1) {
                    // The grid position is looked up by photo id before removeAt, because that
                    // call would drop the photo the id is read from.
                    mMediaPickerAdapter.removeOne(mPhotoPositions[mPhotosSelected[position].id])
                    mPhotosSelected.removeAt(position)
                    mPhotoSelectedAdapter.notifyItemRemoved(position)
                    tv_num_photo.text = mPhotosSelected.size.toString()
                    // Closing the panel is only needed once the last photo is gone; its height
                    // goes from mBottomRecyclerHeight to 0.
                    if (mPhotosSelected.size == 0) rlt_photo_selected.slideView(mBottomRecyclerHeight, 0)
                }
            }
            rv_photo_selected.layoutManager = LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false)
            rv_photo_selected.adapter = mPhotoSelectedAdapter
        }
    }

    private fun initActions() {
        fakeOnBackPressed()
        img_left.setOnClickListener {
            onBackPressed()
        }
        // img_right and img_next run the same code: with at least one photo chosen, this picker is
        // swapped for PhotoToGifFragment, which gets a copy of the selection.
        img_right.setOnClickListener {
            if (mPhotosSelected.size > 0) {
                val fragment = PhotoToGifFragment.instance(getSelectedPhotos())
                mainActivity.removeFragment(this, this::class.java.name)
                mainActivity.addFragmentGrowIn(fragment, PhotoToGifFragment::class.java.name, PhotoToGifFragment::class.java.name)
            }
        }
        img_next.setOnClickListener {
            if (mPhotosSelected.size > 0) {
                val fragment = PhotoToGifFragment.instance(getSelectedPhotos())
                mainActivity.removeFragment(this, this::class.java.name)
                mainActivity.addFragmentGrowIn(fragment, PhotoToGifFragment::class.java.name, PhotoToGifFragment::class.java.name)
            }
        }
        // Clears the strip, the grid's marks and the count together, then closes the panel.
        img_delete_all.setOnClickListener {
            mPhotosSelected.clear()
            mPhotoSelectedAdapter.notifyDataSetChanged()
            mMediaPickerAdapter.clearAll()
            tv_num_photo.text = mPhotosSelected.size.toString()
            rlt_photo_selected.slideView(mBottomRecyclerHeight, 0)
        }
        img_back.setOnClickListener {
            if (isShowPhoto) mClosePhotoAnimSet?.start()
        }
        // Each tap on the zoomed image shows or hides its toolbar with a 200 ms fade;
        // isShowToolbarZoom starts true, so the first tap fades it out.
        img_zoom.setOnViewTapListener { _, _, _ ->
            if (isShowToolbarZoom) {
                isShowToolbarZoom = false
                mAnimFadeOut.start()
            } else {
                isShowToolbarZoom = true
                mAnimFadeIn.start()
            }
        }
        fab_scroll_to_top.setOnClickListener {
            rv_photo.smoothScrollToPosition(0)
        }
    }

    // Routes the hardware back key to this fragment's back handling
    private fun fakeOnBackPressed() {
        view?.also {
            // A view only gets key events while it has focus, and in touch mode it can only take
            // focus if this is set first.
            it.isFocusableInTouchMode = true
            it.requestFocus()
            it.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    onBackPressed()
                    true
                } else false
            }
        }
    }

    // Animates the view's height from currentHeight to newHeight
    private fun View.slideView(currentHeight: Int, newHeight: Int) {
        // Each frame writes the animated value into layoutParams.height and asks for layout, so
        // the panel grows from 0 to 148dp worth of pixels or shrinks back.
        val valueAnimator = ValueAnimator.ofInt(currentHeight, newHeight).setDuration(300)
        valueAnimator.addUpdateListener { animation ->
            layoutParams.height = animation.animatedValue as Int
            requestLayout()
        }
        val animationSet = AnimatorSet()
        animationSet.interpolator = AccelerateDecelerateInterpolator()
        animationSet.play(valueAnimator)
        animationSet.start()
    }

    // Returns a new list with the same Photo objects, so later changes to mPhotosSelected do not
    // change what the next fragment got.
    private fun getSelectedPhotos(): ArrayList<Photo> {
        val selectedPhotos = ArrayList<Photo>()
        mPhotosSelected.forEach { selectedPhotos.add(it) }
        return selectedPhotos
    }

    // Photo id -> position of the photo in the picker adapter
    private val mPhotoPositions = LongSparseArray<Int>()

    // For photos, the holder is passed so the adapter can mark that cell as selected.
    override fun onItemClicked(medium: Medium, position: Int, holder: MediaPickerAdapter.MediaHolder) {
        if (medium is Photo) {
            Log.e("TAG", "${medium.id} ${medium.path} ${medium.bucketID} ${medium.bucketName}")
            // The height is read before the add, so a 0 here means the panel was closed while the
            // list was empty and must now slide open.
            val layoutHeight = rlt_photo_selected.layoutParams.height
            // Caps the selection at 100: a tap at 100 only shows the toast, and the list stays as
            // it is.
            if (mPhotosSelected.size < 100) {
                mPhotoPositions.put(medium.id, position)
                mPhotosSelected.add(medium)
                mPhotoSelectedAdapter.notifyItemInserted(mPhotosSelected.size - 1)
                rv_photo_selected.smoothScrollToPosition(mPhotosSelected.size - 1)
                tv_num_photo.text = mPhotosSelected.size.toString()
                mMediaPickerAdapter.addOne(holder)
            } else {
                showToast("Maximum number of photos is 100")
            }
            if (mPhotosSelected.size > 0 && layoutHeight == 0) {
                rlt_photo_selected.slideView(0, mBottomRecyclerHeight)
            }
        } else if (medium is Gif) {
            mainActivity.removeFragment(this, this::class.java.name)
            mainActivity.addFragmentGrowIn(GifEditorFragment.instance(medium, null), GifEditorFragment::class.java.name, GifEditorFragment::class.java.name)
        } else if (medium is Video) {
            mainActivity.removeFragment(this, this::class.java.name)
            mainActivity.addFragmentGrowIn(VideoTrimmerFragment.instance(medium.path), VideoTrimmerFragment::class.java.name, VideoTrimmerFragment::class.java.name)
        }
    }

    override fun onZoomIconClick(itemView: View, medium: Medium) {
        // Without a thumbnail drawable yet, nothing is zoomed.
        val drawable = itemView.findViewById<AppCompatImageView>(R.id.img_photo).drawable
        drawable?.also {
            showInterAdsWithCallback {
                val location = IntArray(2)
                // The item's position in the window and its size are the start values. The dummy
                // image grows from there to full screen at (0, 0), and the background fades from 0
                // to 1.
                itemView.getLocationInWindow(location)
                val srcWidth = itemView.width
                val srcHeight = itemView.height
                img_zoom_dummy.setImageDrawable(drawable)
                val showPhotoAnimSet = AnimatorSet()
                showPhotoAnimSet.playTogether(
                    ObjectAnimator.ofInt(img_zoom_dummy, "imageWidth", srcWidth, screenWidth()),
                    ObjectAnimator.ofInt(img_zoom_dummy, "imageHeight", srcHeight, screenHeight()),
                    ObjectAnimator.ofInt(img_zoom_dummy, "imageX", location[0], 0),
                    ObjectAnimator.ofInt(img_zoom_dummy, "imageY", location[1], 0),
                    ObjectAnimator.ofFloat(view_bg_zoom, "alpha", 0f, 1f)
                )
                showPhotoAnimSet.duration = 500
                // Tension 1.15 lets the image overshoot its end size slightly before settling.
                showPhotoAnimSet.interpolator = OvershootInterpolator(1.15f)
                showPhotoAnimSet.addListener(ShowPhotoAnimatorListener(itemView, medium))
                showPhotoAnimSet.start()
                // The close animation is built now, while the item's bounds are the ones just
                // measured.
                initCloseZoomPhoto(srcWidth, srcHeight, location[0], location[1], itemView)
            }
        }
    }

    // Each ObjectAnimator here has only an end value, so it starts from whatever the property
    // holds when the set starts. That is the full-screen state left by the open animation, and the
    // image shrinks back to the item's bounds.
    internal fun initCloseZoomPhoto(srcWidth: Int, srcHeight: Int, x: Int, y: Int, itemView: View) {
        val closePhotoAnimSet = AnimatorSet()
        closePhotoAnimSet.playTogether(
            ObjectAnimator.ofInt(img_zoom_dummy, "imageWidth", srcWidth),
            ObjectAnimator.ofInt(img_zoom_dummy, "imageHeight", srcHeight),
            ObjectAnimator.ofInt(img_zoom_dummy, "imageX", x),
            ObjectAnimator.ofInt(img_zoom_dummy, "imageY", y),
            ObjectAnimator.ofFloat(view_bg_zoom, "alpha", 0f)
        )
        closePhotoAnimSet.duration = 500
        closePhotoAnimSet.interpolator = OvershootInterpolator(1.15f)
        closePhotoAnimSet.addListener(object : Animator.AnimatorListener {
            // The full-size view and its container hide at once, so only the dummy copy is seen
            // shrinking.
            override fun onAnimationStart(animation: Animator?) {
                isShowPhoto = false
                container_zoom.beGone()
                img_zoom.beGone()
            }

            override fun onAnimationEnd(animation: Animator?) {
                // The grid item reappears only when the dummy has reached its bounds, which makes
                // the dummy seem to drop back into the cell.
                itemView.beVisible()
                // Safe calls let this end callback run even if the fragment's views are gone by
                // then.
                view_bg_zoom?.beGone()
                img_zoom_dummy?.beGone()
            }

            override fun onAnimationCancel(animation: Animator?) = Unit
            override fun onAnimationRepeat(animation: Animator?) = Unit
        })
        mClosePhotoAnimSet = closePhotoAnimSet
    }

    inner class ShowPhotoAnimatorListener(
        private val itemView: View,
        private val medium: Medium
    ) : Animator.AnimatorListener {

        override fun onAnimationStart(animation: Animator?) {
            // The loading dialog stays up until the full-size image is ready in onResourceReady
            // below, or fails to load.
            mLoadingDialog.show(mainActivity.supportFragmentManager, LoadingDialog::class.java.name)
            // Hiding the grid item makes the dummy look as if it lifts out of the cell.
            isShowPhoto = true
            itemView.beGone()
            img_zoom_dummy.beVisible()
            view_bg_zoom.beVisible()
        }

        override fun onAnimationEnd(animation: Animator?) {
            // Only photos get a full-size load. Glide scales it to the screen size, and the zoom
            // container is shown over the dummy once the image is ready.
            if (medium is Photo) Glide.with(this@MediaPickerFragment).asDrawable().load(medium.path).into(
                object : SimpleTarget<Drawable>(screenWidth(), screenHeight()) {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        mLoadingDialog.dismiss()
                        img_zoom.setImageDrawable(resource)
                        container_zoom.beVisible()
                        img_zoom.beVisible()
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        mLoadingDialog.dismiss()
                    }
                }
            )
        }

        override fun onAnimationCancel(animation: Animator?) = Unit
        override fun onAnimationRepeat(animation: Animator?) = Unit
    }

    internal val mAnimFadeIn: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(toolbar_zoom, "alpha", 0f, 1f).apply {
            duration = 200
            interpolator = AccelerateDecelerateInterpolator()
        }
    }

    private val mAnimFadeOut: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(toolbar_zoom, "alpha", 1f, 0f).apply {
            duration = 200
            interpolator = AccelerateDecelerateInterpolator()
        }
    }

    internal var isShowToolbarZoom = true

    override fun onSubHeaderClicked(position: Int) {
        // The adapter position is turned into a section index, and each tap on the header flips
        // that section between open and closed.
        if (mMediaPickerAdapter.isSectionExpanded(mMediaPickerAdapter.getSectionIndex(position)))
            mMediaPickerAdapter.collapseSection(mMediaPickerAdapter.getSectionIndex(position))
        else mMediaPickerAdapter.expandSection(mMediaPickerAdapter.getSectionIndex(position))
    }

    override fun layout() = R.layout.fragment_media_picker

}
