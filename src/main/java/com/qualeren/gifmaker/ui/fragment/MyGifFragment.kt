/*
 * Shows the user's GIFs in a two-column grid. Position 0 of the shared mGIFs list always holds an
 * empty Gif, which fills the whole top row; any GIFs from MediaFetcher follow it, but only once
 * read-storage permission is granted. The list, the adapter and a local broadcast receiver are set
 * up once, on the first onResume. After that, the receiver, the permission result and
 * swipe-to-refresh each rebuild the same list in place. Deletions remove entries by adapter
 * position, and onDestroy cancels any waiting refresh and unregisters the receiver.
 */
package com.qualeren.gifmaker.ui.fragment

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.adapter.MyGifAdapter
import com.qualeren.gifmaker.base.BaseFragment
import com.qualeren.gifmaker.extension.beGone
import com.qualeren.gifmaker.extension.beVisible
import com.qualeren.gifmaker.extension.deleteFileInGallery
import com.qualeren.gifmaker.listener.OnMyGifListener
import com.qualeren.gifmaker.model.Gif
import com.qualeren.gifmaker.util.MediaFetcher

import kotlinx.android.synthetic.main.fragment_my_gif.*

import java.io.File

class MyGifFragment : BaseFragment(), OnMyGifListener {

    companion object {
        /**
         * Passed to requestPermissions and matched in onRequestPermissionsResult; other request
         * codes are ignored there.
         */
        const val RC_PERMISSION_STORAGE = 213
    }

    override fun layout(): Int {
        return R.layout.fragment_my_gif
    }

    private val mMediaFetcher by lazy { MediaFetcher(mainActivity) }
    private lateinit var mMyGifAdapter: MyGifAdapter
    private var mVisible = false
    /**
     * Set by onFragmentVisible so that later resumes do not add a second placeholder or register a
     * second receiver.
     */
    private var mInit = false
    private var mPermissionBroadcast: BroadcastReceiver? = null
    /**
     * Passed to the adapter and changed in place, so every rebuild must be followed by a notify
     * call.
     */
    private var mGIFs = mutableListOf<Gif>()
    // Runs the delayed refresh; onDestroy drops a refresh still waiting.
    private val mHandler = Handler()

    override fun onResume() {
        super.onResume()
        mVisible = true
        // mVisible was just set, so in practice this depends only on mInit.
        if (mVisible && !mInit) {
            onFragmentVisible()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initActions()
        tv_title.text = resources.getString(R.string.my_gif)
    }

    private fun onFragmentVisible() {
        mInit = true
        Log.e("TAG", "onFragmentVisible MyGif")
        // Added before the fetched GIFs so it lands at position 0, where the span lookup widens
        // it.
        mGIFs.add(Gif())
        if (isAllowAccessStorage()) {
            mGIFs.addAll(mMediaFetcher.getGIFs())
        } else {
            tv_permission_denied.beVisible()
            btn_allow_access.beVisible()
        }
        mMyGifAdapter = MyGifAdapter(mainActivity, mGIFs, this)
        val gridLayoutManager = GridLayoutManager(activity, 2).apply {
            // The first item spans the whole row
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // With spanCount 2, position 0 takes both columns and positions 1 and 2 share
                    // the next row.
                    return if (position == 0) spanCount else 1
                }
            }
        }
        rv_my_gif.apply {
            layoutManager = gridLayoutManager
            adapter = mMyGifAdapter
        }

        mPermissionBroadcast = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Reloads the same way as a granted permission result.
                if (intent?.action == "permission_granted") {
                    tv_permission_denied.beGone()
                    btn_allow_access.beGone()
                    mGIFs.clear()
                    mGIFs.add(Gif())
                    mGIFs.addAll(mMediaFetcher.getGIFs())
                    mMyGifAdapter.notifyDataSetChanged()
                }
            }
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction("permission_granted")
        // Registered only here, so onDestroy has nothing to unregister if the fragment was never
        // resumed.
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(mPermissionBroadcast!!, intentFilter)
    }

    private fun initActions() {
        img_left.setOnClickListener {
            mainActivity.onBackPressed()
        }

        swipe_refresh_layout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // After 1000 ms the list is rebuilt, fetching only if permission is held, and then
                // the spinner is stopped.
                mHandler.postDelayed({
                    mGIFs.clear()
                    mGIFs.add(Gif())

                    if (isAllowAccessStorage()) {
                        mGIFs.addAll(mMediaFetcher.getGIFs())
                    }
                    mMyGifAdapter.notifyDataSetChanged()
                    swipe_refresh_layout.isRefreshing = false
                }, 1000)
            }
        })

        btn_allow_access.setOnClickListener {
            // The result arrives in onRequestPermissionsResult under RC_PERMISSION_STORAGE.
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), RC_PERMISSION_STORAGE)
        }
    }

    override fun onEdited() {
        // Only the top item is redrawn; the GIF entries are left as they are.
        mMyGifAdapter.notifyItemChanged(0)
    }

    private fun notifyGifRemoved(position: Int) {
        // The top item is redrawn along with the removal; deleting position 3, for example,
        // notifies change at 0 and removal at 3.
        mMyGifAdapter.notifyItemChanged(0)
        mMyGifAdapter.notifyItemRemoved(position)
    }

    override fun onClick(position: Int, gif: Gif) {
        mainActivity.addFragmentGrowIn(ShowGifFragment.instance(gif, null).apply {
            setCallback {
                // Uses the position captured when the GIF was opened, so it assumes the list has
                // not shifted since.
                mGIFs.removeAt(position)
                notifyGifRemoved(position)
            }
        },
            ShowGifFragment::class.java.name, ShowGifFragment::class.java.name)
    }

    override fun onDelete(position: Int) {
        confirmDelete(position)
    }

    private fun confirmDelete(position: Int) {
        AlertDialog.Builder(mainActivity)
            .setMessage("Delete?")
            .setPositiveButton("Yes") { _, _ ->
                val file = File(mGIFs[position].path)
                // The entry is removed only if the file existed and was deleted; otherwise the
                // dialog closes with nothing changed.
                if (file.exists() && file.delete()) {
                    deleteFileInGallery(mainActivity, file)
                    mGIFs.removeAt(position)
                    notifyGifRemoved(position)
                }
            }.setNegativeButton("No", null).show()
    }

    internal fun isAllowAccessStorage(): Boolean {
        // Only read permission is checked, and it controls both fetching and the visibility of the
        // permission prompt.
        return ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            RC_PERMISSION_STORAGE ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tv_permission_denied.beGone()
                    btn_allow_access.beGone()
                    mGIFs.clear()
                    mGIFs.add(Gif())
                    mGIFs.addAll(mMediaFetcher.getGIFs())
                    mMyGifAdapter.notifyDataSetChanged()
                }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback and message, including a refresh still in
        // its delay.
        mHandler.removeCallbacksAndMessages(null)
        // The receiver is null when onFragmentVisible never ran, so let skips the unregister call.
        mPermissionBroadcast?.let { LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(it) }
    }
}
