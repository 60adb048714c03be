/*
 * Builds a three-column grid of library GIF URLs the first time the fragment resumes, and opens
 * ShowGifFragment for a tapped URL. URLs are numbered from 1 up to FlurryPrefs.gifCount under
 * SettingsPrefs.libraryUrl. The mInit flag keeps later resumes from building the adapter again.
 */
package com.qualeren.gifmaker.ui.fragment

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.ad.FlurryPrefs
import com.qualeren.gifmaker.adapter.LibraryAdapter
import com.qualeren.gifmaker.base.BaseFragment
import com.qualeren.gifmaker.util.SettingsPrefs

class LibraryFragment : BaseFragment() {
    private var mVisible = false
    /**
     * Set once the grid is built, so later onResume calls skip onFragmentVisible.
     */
    private var mInit = false

    override fun layout(): Int = R.layout.fragment_library

    override fun onResume() {
        super.onResume()
        mVisible = true
        if (mVisible && !mInit) {
            onFragmentVisible()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initActions()
        requireView().findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.library)
    }

    private fun onFragmentVisible() {
        mInit = true
        Log.e("TAG", "onFragmentVisible Library")
        val urls = mutableListOf<String>()
        val gifCount = FlurryPrefs.gifCount
        (1..gifCount).forEach {
            urls.add("${SettingsPrefs.libraryUrl}/$it.gif")
        }

        val libraryAdapter = LibraryAdapter(mainActivity, urls) { url ->
            mainActivity.addFragmentGrowIn(ShowGifFragment.instance(null, url), ShowGifFragment::class.java.name, ShowGifFragment::class.java.name)
        }

        // Three columns per row.
        val layoutManager = GridLayoutManager(activity, 3)
        requireView().findViewById<RecyclerView>(R.id.rv_gif_library).apply {
            this.layoutManager = layoutManager
            adapter = libraryAdapter
        }
    }

    private fun initActions() {
        requireView().findViewById<AppCompatImageView>(R.id.img_left).setOnClickListener { mainActivity.onBackPressed() }
    }
}
