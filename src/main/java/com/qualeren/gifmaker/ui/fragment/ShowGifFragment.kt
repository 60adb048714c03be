/*
 * Displays one GIF, taken either from a local file or from a URL, with play/pause, share,
 * delete-or-download and edit actions. instance stores the Gif and url in the arguments.
 * onViewCreated reads whichever is present and picks a mode: the path mode builds a GifDrawable
 * from the file and wires up delete, edit and share, while the URL mode downloads the bytes in the
 * background into mByteBuffer and builds mUrlDrawable from them. In URL mode, download and edit
 * first write mByteBuffer to a new file and need storage permission. If that permission is
 * missing, they are replayed from onRequestPermissionsResult.
 */
package com.qualeren.gifmaker.ui.fragment

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.base.BaseFragment
import com.qualeren.gifmaker.extension.beGone
import com.qualeren.gifmaker.extension.beVisible
import com.qualeren.gifmaker.extension.createUniqueFile
import com.qualeren.gifmaker.extension.deleteFileInGallery
import com.qualeren.gifmaker.extension.getImageUriFromPath
import com.qualeren.gifmaker.extension.scanFile
import com.qualeren.gifmaker.model.Gif
import com.qualeren.gifmaker.ui.dialog.LoadingDialog
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class ShowGifFragment : BaseFragment() {
    companion object {
        /**
         * The request codes tell onRequestPermissionsResult which URL-mode action, edit or
         * download, to run once permission is granted.
         */
        const val RC_PERMISSION_STORAGE_EDIT = 164
        const val RC_PERMISSION_STORAGE_DOWNLOAD = 165

        /**
         * Either argument may be null, and onViewCreated acts on each one that is non-null. The
         * "gif" and "url" keys must match the keys read back there.
         */
        fun instance(
            gif: Gif?, url: String?
        ): ShowGifFragment {
            val bundle = Bundle()
            bundle.putParcelable("gif", gif)
            bundle.putString("url", url)
            val fragment = ShowGifFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Set only in path mode, which is why the path-mode handlers reach it through ?.let.
     */
    private var mGif: Gif? = null
    /**
     * Invoked only after a confirmed delete has removed the file.
     */
    private var mListener: (() -> Unit)? = null
    fun setCallback(listener: () -> Unit) {
        mListener = listener
    }

    /**
     * Non-null only in path mode, and the path pause/resume helpers dereference it with !!.
     * onPause checks it before calling them.
     */
    private var mPathDrawable: GifDrawable? = null
    /**
     * Assigned in the download observer's onComplete, built from the bytes in mByteBuffer.
     */
    var mUrlDrawable: GifDrawable? = null
    private var mUrl: String? = null
    val mLoadingDialog = LoadingDialog()
    /**
     * Filled by onNext with the downloaded bytes. Read by onComplete to build the drawable, and by
     * the download and edit actions to write a file.
     */
    var mByteBuffer: ByteBuffer? = null
    /**
     * Holds the download subscription so onDestroy can dispose it.
     */
    val mDisposable = CompositeDisposable()

    // Shown after a failed download: reports the error, counts down and then leaves the screen
    private val mTimer by lazy {
        // 4000 ms with 1000 ms ticks. A tick with 3000 ms left is above 2000 and shows the error
        // text. With 2000 ms left it shows "Exit in 2s", and with 1000 ms left 1000/1000 gives
        // "Exit in 1s".
        object : CountDownTimer(4000, 1000) {
            override fun onFinish() {
                // The dialog is dismissed before leaving, since it was shown non-cancelable.
                mLoadingDialog.dismiss()
                mainActivity.onBackPressed()
            }

            override fun onTick(millisUntilFinished: Long) {
                if (millisUntilFinished > 2000) {
                    mLoadingDialog.updateMessage("Something went wrong!", false)
                } else {
                    mLoadingDialog.updateMessage(
                        "Exit in ${millisUntilFinished / 1000}s!", false
                    )
                }
            }
        }
    }

    override fun layout() = R.layout.fragment_show_gif

    /**
     * The loading dialog is shown before either mode starts. Path mode dismisses it after a fixed
     * 500 ms delay. URL mode dismisses it in the Glide listener, or through mTimer if the download
     * fails.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatImageView>(R.id.img_left)
            .setOnClickListener { mainActivity.onBackPressed() }
        requireView().findViewById<TextView>(R.id.tv_title).text = getString(R.string.gif)
        mLoadingDialog.setMessage("Loading")
        mLoadingDialog.isCancelable = false
        mLoadingDialog.show(mainActivity.supportFragmentManager, LoadingDialog::class.java.name)
        // Path mode: the drawable is created straight from the file path and handed to Glide for
        // display.
        arguments?.getParcelable<Gif>("gif")?.let {
            mGif = it
            mPathDrawable = GifDrawable(it.path)
            Glide.with(this)
                .load(mPathDrawable)
                .into(requireView().findViewById<GifImageView>(R.id.img_gif))
            initActionsWithPath()
            Handler().postDelayed({
                mLoadingDialog.dismiss()
            }, 500)
        }
        // URL mode swaps the delete icon and label for download. The action handlers are installed
        // right away while loadGIF is still running.
        arguments?.getString("url")?.let { url ->
            requireView().findViewById<AppCompatImageView>(R.id.img_delete_or_download)
                .setImageResource(R.drawable.download_gif)
            requireView().findViewById<TextView>(R.id.tv_delete_or_download).text =
                resources.getString(R.string.download)
            mUrl = url
            loadGIF(url)
            initActionsWithUrl()
        }
    }

    /**
     * Pauses only a running GIF and then shows the play overlay. The matching resume hides the
     * overlay again, so tapping the image pauses and tapping the overlay resumes.
     */
    private fun pauseGIFWithPath() {
        if (mPathDrawable!!.isRunning) {
            mPathDrawable!!.stop()
            requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beVisible()
        }
    }

    private fun resumeGIFWithPath() {
        if (!mPathDrawable!!.isRunning) {
            mPathDrawable!!.start()
            requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beGone()
        }
    }

    private fun pauseGIFWithUrl() {
        if (mUrlDrawable!!.isRunning) {
            mUrlDrawable!!.stop()
            requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beVisible()
        }
    }

    private fun resumeGIFWithUrl() {
        if (!mUrlDrawable!!.isRunning) {
            mUrlDrawable!!.start()
            requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beGone()
        }
    }

    /**
     * Each handler pauses playback first, so the GIF is stopped while a dialog, chooser or editor
     * is in front.
     */
    private fun initActionsWithPath() {
        requireView().findViewById<GifImageView>(R.id.img_gif).setOnClickListener {
            pauseGIFWithPath()
        }
        requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).setOnClickListener {
            resumeGIFWithPath()
        }
        requireView().findViewById<LinearLayout>(R.id.action_delete_or_download).setOnClickListener {
            mGif?.let {
                pauseGIFWithPath()
                confirmDelete(it.path)
            }
        }
        // Opens the editor with the Gif itself and a null path. This is the opposite argument
        // pairing from editGIFLibrary.
        requireView().findViewById<LinearLayout>(R.id.action_edit).setOnClickListener {
            mGif?.let {
                pauseGIFWithPath()
                mainActivity.run {
                    addFragmentGrowIn(
                        GifEditorFragment.instance(it, null),
                        GifEditorFragment::class.java.name,
                        GifEditorFragment::class.java.name
                    )
                }
            }
        }
        requireView().findViewById<LinearLayout>(R.id.action_share).setOnClickListener {
            mGif?.let {
                pauseGIFWithPath()
                shareGIFWithPath(it.path)
            }
        }
    }

    /**
     * Download and edit run immediately when storage access is granted. Otherwise they request
     * permission with their own request code, so the matching action can be replayed after the
     * user answers.
     */
    private fun initActionsWithUrl() {
        requireView().findViewById<GifImageView>(R.id.img_gif).setOnClickListener {
            pauseGIFWithUrl()
        }
        requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).setOnClickListener {
            resumeGIFWithUrl()
        }
        requireView().findViewById<LinearLayout>(R.id.action_delete_or_download).setOnClickListener {
            pauseGIFWithUrl()
            if (isAllowAccessStorage()) {
                downloadGIFLibrary()
            } else {
                requestExternalStoragePermission(
                    RC_PERMISSION_STORAGE_DOWNLOAD
                )
            }
        }
        requireView().findViewById<LinearLayout>(R.id.action_edit).setOnClickListener {
            pauseGIFWithUrl()
            if (isAllowAccessStorage()) {
                editGIFLibrary()
            } else {
                requestExternalStoragePermission(
                    RC_PERMISSION_STORAGE_EDIT
                )
            }
        }
        requireView().findViewById<LinearLayout>(R.id.action_share).setOnClickListener {
            mUrl?.let {
                pauseGIFWithUrl()
                shareGIFWithUrl(it)
            }
        }
    }

    /**
     * Shares the file itself through a URI from getImageUriFromPath. The read-grant flag lets the
     * chosen app open that URI. If no activity can handle the chooser, a toast is shown instead.
     */
    private fun shareGIFWithPath(path: String) {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.action = Intent.ACTION_SEND
        intent.type = "image/gif"
        intent.putExtra(
            Intent.EXTRA_STREAM,
            getImageUriFromPath(mainActivity, File(path))
        )
        try {
            startActivity(Intent.createChooser(intent, "Share via"))
        } catch (ex: ActivityNotFoundException) {
            showToast("Application not available")
        }
    }

    /**
     * Only the URL text is shared, as plain text, not the downloaded bytes.
     */
    private fun shareGIFWithUrl(url: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, url)
        try {
            startActivity(Intent.createChooser(intent, "Share via"))
        } catch (ex: ActivityNotFoundException) {
            showToast("Application not available")
        }
    }

    /**
     * The map step runs on the io scheduler. It opens the connection, requires a Content-Length,
     * allocates a direct buffer of exactly that many bytes and reads until the buffer is full. For
     * example, a 1048576-byte response gives a 1048576-capacity buffer, and its position ends at
     * 1048576. Results are observed on the main thread.
     */
    private fun loadGIF(url: String) {
        Observable.just(url)
            .map { s ->
                URL(s).run {
                    val urlConnection = openConnection()
                    urlConnection.connect()
                    val contentLength = urlConnection.contentLength
                    // URLConnection reports -1 when the length is unknown, and without a length no
                    // buffer size can be chosen.
                    if (contentLength < 0) {
                        throw IOException("Content-Length header not present")
                    }
                    urlConnection.inputStream.use {
                        val buffer = ByteBuffer.allocateDirect(contentLength)
                        Channels.newChannel(it).use { c ->
                            while (buffer.remaining() > 0) {
                                // read returns -1 at end of stream. A body shorter than its
                                // Content-Length therefore fails instead of looping forever.
                                if (c.read(buffer) < 0) {
                                    throw IOException("Unexpected end of stream")
                                }
                            }
                        }
                        buffer
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ByteBuffer> {
                // Observable.just emits one item and then completes, so onNext has already stored
                // mByteBuffer here. After an error, onComplete is not called.
                override fun onComplete() {
                    mUrlDrawable = GifDrawable(mByteBuffer!!)
                    Glide.with(this@ShowGifFragment)
                        .load(mUrlDrawable)
                        .addListener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // Returning false lets Glide continue its normal failure handling.
                                // The listener only closes the loading dialog.
                                mLoadingDialog.dismiss()
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                mLoadingDialog.dismiss()
                                return false
                            }
                        })
                        .into(requireView().findViewById<GifImageView>(R.id.img_gif))
                }

                override fun onSubscribe(d: Disposable) {
                    mDisposable.add(d)
                }

                override fun onNext(t: ByteBuffer) {
                    mByteBuffer = t
                }

                // Any failure in the map step, such as a missing length, a short body or a network
                // error, starts the countdown that leaves the screen.
                override fun onError(e: Throwable) {
                    mTimer.start()
                }
            })
    }

    /**
     * Nothing happens unless the file exists and is actually deleted. Only then is it removed from
     * the gallery, the screen popped and mListener notified.
     */
    private fun confirmDelete(path: String) {
        AlertDialog.Builder(mainActivity)
            .setMessage("Delete?")
            .setPositiveButton("Yes") { _, _ ->
                File(path).run file@{
                    if (exists() && delete()) {
                        mainActivity.run {
                            deleteFileInGallery(this, this@file)
                            onBackPressed()
                            mListener?.invoke()
                        }
                    }
                }
            }
            .setNegativeButton("No", null)
            .show()
    }

    /**
     * The body calls runOnUiThread for every dialog or toast update, and does the file writing
     * itself. The toast appears 500 ms after the media scan reports the saved path.
     */
    private fun downloadGIFLibrary() = ensureBackgroundThread {
        mLoadingDialog.setMessage("Downloading")
        runOnUiThread { mLoadingDialog.show(mainActivity.supportFragmentManager, LoadingDialog::class.java.name) }
        val file = createUniqueFile()
        FileOutputStream(file).run {
            // The byte array is sized to the buffer's capacity, which equals the Content-Length.
            // Working on duplicate() leaves the shared mByteBuffer's position untouched, so later
            // downloads or edits copy the same bytes.
            val b = ByteArray(mByteBuffer!!.capacity())
            // Copy the whole buffer regardless of its current position
            (mByteBuffer!!.duplicate().clear() as ByteBuffer).get(b)
            // finally closes the stream even when write throws.
            try {
                write(b, 0, b.size)
            } finally {
                close()
            }
            scanFile(
                mainActivity,
                file.path
            ) { path, _ ->
                runOnUiThread {
                    Handler().postDelayed({
                        showToast("Saved to $path")
                        mLoadingDialog.dismiss()
                    }, 500)
                }
            }
        }
    }

    /**
     * Saves the bytes to a new file in the same way as downloadGIFLibrary. It then opens the
     * editor on that file path, with a null Gif, instead of scanning it into the gallery.
     */
    private fun editGIFLibrary() = ensureBackgroundThread {
        mLoadingDialog.setMessage("Downloading")
        runOnUiThread { mLoadingDialog.show(mainActivity.supportFragmentManager, LoadingDialog::class.java.name) }
        val file = createUniqueFile()
        FileOutputStream(file).run {
            val b = ByteArray(mByteBuffer!!.capacity())
            (mByteBuffer!!.duplicate().clear() as ByteBuffer).get(b)
            try {
                write(b, 0, b.size)
            } finally {
                close()
            }
            runOnUiThread {
                Handler().postDelayed({
                    mLoadingDialog.dismiss()
                    mainActivity.addFragmentGrowIn(
                        GifEditorFragment.instance(null, file.path),
                        GifEditorFragment::class.java.name,
                        GifEditorFragment::class.java.name
                    )
                }, 500)
            }
        }
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked, even though both storage permissions are requested
     * below.
     */
    private fun isAllowAccessStorage() = ContextCompat.checkSelfPermission(
        mainActivity,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) == PackageManager.PERMISSION_GRANTED

    private fun requestExternalStoragePermission(requestCode: Int) =
        requestPermissions(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            requestCode
        )

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get the
     * "permission_granted" action.
     */
    private fun sendPermissionGrantedBroadcast() {
        val intent = Intent("permission_granted")
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(intent)
    }

    /**
     * Goes through the helpers, so a running GIF is stopped and the play overlay is shown.
     */
    override fun onPause() {
        super.onPause()
        mPathDrawable?.let { pauseGIFWithPath() }
        mUrlDrawable?.let { pauseGIFWithUrl() }
    }

    /**
     * Stops any existing drawable directly, without changing the overlay's visibility.
     */
    override fun onResume() {
        super.onResume()
        mPathDrawable?.stop()
        mUrlDrawable?.stop()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults follows the requested order, so index 0 is READ_EXTERNAL_STORAGE. An empty
        // array, as from a cancelled request, also returns early.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) return
        when (requestCode) {
            RC_PERMISSION_STORAGE_DOWNLOAD -> {
                downloadGIFLibrary()
                sendPermissionGrantedBroadcast()
            }
            RC_PERMISSION_STORAGE_EDIT -> {
                editGIFLibrary()
                sendPermissionGrantedBroadcast()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes the download subscription, so its observer callbacks stop once the
        // fragment is destroyed.
        mDisposable.clear()
    }
}
