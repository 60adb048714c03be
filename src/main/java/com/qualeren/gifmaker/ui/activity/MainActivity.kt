/*
 * Main screen: a view pager whose pages are chosen by bottom nav buttons, plus overlay fragments
 * added over the root container. Each nav click, each grow-in fragment add and each back press
 * with a non-empty back stack goes through AdsUtil.showInterstitialBeforeDoAction, and the real
 * action runs inside its callback. The camera flow passes from dispatchTakeVideoIntent to the
 * permission request or the capture app. onRequestPermissionsResult and onActivityResult continue
 * it, and getPath turns the returned Uri into the path handed to VideoTrimmerFragment.
 * pressBackTwice is shared between onBackPressed and the delayed task it posts.
 */
package com.qualeren.gifmaker.ui.activity

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.flurry.android.FlurryAgent
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.ad.AdsListener
import com.qualeren.gifmaker.ad.AdsUtil
import com.qualeren.gifmaker.ad.FlurryLoader
import com.qualeren.gifmaker.ad.FlurryPrefs
import com.qualeren.gifmaker.ad.SHOW_AD
import com.qualeren.gifmaker.adapter.MainFragmentPagerAdapter
import com.qualeren.gifmaker.ui.dialog.UpdateDialog
import com.qualeren.gifmaker.ui.fragment.VideoTrimmerFragment

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    // Set by the first back press on page 0 and cleared 2000 ms later; a second press within that
    // window exits.
    private var pressBackTwice : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Set TaskDescription
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            val label = getString(R.string.app_name)
            setTaskDescription(ActivityManager.TaskDescription(label,
                    R.mipmap.ic_launcher))
        }

        // The event name is the class's simple name, so it is "MainActivity" here.
        FlurryAgent.logEvent(javaClass.simpleName)

        AdsUtil.initBannerAds(this)
        // Interstitials are set up only inside the loadConfig callback, so only after that
        // callback is invoked.
        FlurryLoader().loadConfig { AdsUtil.initInterstitialAds(this, null) }

        // Counts each run of onCreate, which includes recreation of the activity, not only cold
        // starts.
        FlurryPrefs.openAppTimes = FlurryPrefs.openAppTimes + 1

        // The update dialog appears only when SHOW_AD is true and updateMode is anything other
        // than 0.
        if (SHOW_AD) {
            if (FlurryPrefs.updateMode != 0) {
                UpdateDialog(this).show()
            }
        }

        val fragmentPagerAdapter = MainFragmentPagerAdapter(supportFragmentManager)
        vpg_main.adapter = fragmentPagerAdapter
        // The nav targets pages 0 to 3, so a limit of 3 keeps every one of those pages created
        // while any other is shown.
        vpg_main.offscreenPageLimit = 3

        nav_editor.setOnClickListener {
            AdsUtil.showInterstitialBeforeDoAction(object : AdsListener {
                override fun callback(value: Any, where: Int) {
                    // Passing false switches pages without the smooth scroll animation.
                    vpg_main.setCurrentItem(0, false)
                }
            })
        }
        nav_camera.setOnClickListener {
            AdsUtil.showInterstitialBeforeDoAction(object : AdsListener {
                override fun callback(value: Any, where: Int) {
                    // The camera button does not change the page; it starts the permission and
                    // capture flow instead.
                    dispatchTakeVideoIntent()
                }
            })
        }
        nav_my_gif.setOnClickListener {
            AdsUtil.showInterstitialBeforeDoAction(object : AdsListener {
                override fun callback(value: Any, where: Int) {
                    vpg_main.setCurrentItem(1, false)
                }
            })
        }
        nav_library.setOnClickListener {
            AdsUtil.showInterstitialBeforeDoAction(object : AdsListener {
                override fun callback(value: Any, where: Int) {
                    vpg_main.setCurrentItem(2, false)
                }
            })
        }
        nav_settings.setOnClickListener {
            AdsUtil.showInterstitialBeforeDoAction(object : AdsListener {
                override fun callback(value: Any, where: Int) {
                    vpg_main.setCurrentItem(3, false)
                }
            })
        }

    }

    // Does nothing if a fragment with this tag already exists, which blocks duplicates from
    // repeated taps. commitAllowingStateLoss lets the add run after state is saved, but the
    // transaction can be lost if the activity is restored.
    fun addFragment(fragment: Fragment, tag: String, backStack: String) {

        if (supportFragmentManager.findFragmentByTag(tag) == null) {
            val ft = supportFragmentManager.beginTransaction()
                    .addToBackStack(backStack)
                    .setCustomAnimations(R.anim.slide_in,
                            R.anim.slide_out, R.anim.slide_in, R.anim.slide_out)
            ft.add(this.mainActivity.id, fragment, tag).commitAllowingStateLoss()
        }
    }

    // Same as addFragment but with vertical slide animations, and it is not gated by an ad.
    fun addFragmentSlideUp(fragment: Fragment, tag: String, backStack: String) {

        if (supportFragmentManager.findFragmentByTag(tag) == null) {
            val ft = supportFragmentManager.beginTransaction()
                    .addToBackStack(backStack)
                    .setCustomAnimations(R.anim.slide_up,
                            R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
            ft.add(this.mainActivity.id, fragment, tag).commitAllowingStateLoss()
        }
    }

    fun addFragmentGrowIn(fragment: Fragment, tag: String, backStack: String) {
        AdsUtil.showInterstitialBeforeDoAction(object:AdsListener{
            override fun callback(value: Any, where: Int) {
                // The tag check runs inside the callback, so it reflects the fragment state when
                // the action actually runs.
                if (supportFragmentManager.findFragmentByTag(tag) == null) {
                    val ft = supportFragmentManager.beginTransaction()
                            .addToBackStack(backStack)
                            .setCustomAnimations(R.anim.grow_fade_in_from_bottom,
                                    R.anim.shrink_fade_out_from_bottom,
                                    R.anim.grow_fade_in_from_bottom,
                                    R.anim.shrink_fade_out_from_bottom)
                    ft.add(mainActivity.id, fragment, tag).commitAllowingStateLoss()
                }
            }
        })
    }

    fun removeFragment(fragment: Fragment, tag: String) {
        // Acts only when a fragment with the tag exists. It removes the passed instance and then
        // asynchronously pops the topmost back-stack entry.
        if (supportFragmentManager.findFragmentByTag(tag) != null) {
            val ft = supportFragmentManager.beginTransaction()
            ft.remove(fragment).commitAllowingStateLoss()
            supportFragmentManager.popBackStack()
        }
    }

    fun dispatchTakeVideoIntent() {
        // Only the write permission is checked, but both read and write are requested. Capture
        // starts only when some app handles ACTION_VIDEO_CAPTURE; otherwise nothing happens.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            if (takeVideoIntent.resolveActivity(packageManager) != null) {
                startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE)
            }
        } else {
            ActivityCompat.requestPermissions(this@MainActivity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_PERMISSION_STORAGE)
        }
    }

    private fun getPath(uri: Uri): String {
        var path = ""
        // Returns an empty string when the query yields no cursor, no row or no data column.
        val cursor = contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
        cursor?.use {
            val column = it.getColumnIndex(MediaStore.Images.Media.DATA)
            // For example, a content Uri whose row has a DATA value of a file path returns that
            // path.
            if (it.moveToFirst() && column != -1) path = it.getString(column)
            it.close()
        }

        return path
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PERMISSION_STORAGE -> {
                // grantResults follows the order of the requested array, so index 0 is
                // READ_EXTERNAL_STORAGE; a denied write with a granted read still passes.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    if (takeVideoIntent.resolveActivity(packageManager) != null) {
                        startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE)
                    }

                    // Sent whether or not a capture app was found, so listeners registered for
                    // "permission_granted" learn of the grant either way.
                    val intent = Intent("permission_granted")
                    LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(intent)
                }
            }
            else -> {
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture or any other request code is ignored.
        if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == Activity.RESULT_OK) {
            data?.let {
                if (it.data != null) {
                    // The path can be an empty string when the Uri has no DATA row, and it is
                    // passed on unchanged.
                    val videoPath = getPath(it.data!!)

                    val videoTrimmerFragment = VideoTrimmerFragment.instance(videoPath)
                    // The class name serves as both tag and back-stack name, so a second result is
                    // ignored while a trimmer with that tag exists.
                    val fragmentTag = VideoTrimmerFragment::class.java.name
                    addFragmentGrowIn(videoTrimmerFragment, fragmentTag, VideoTrimmerFragment::class.java.name)
                }
            }
        }
    }

    override fun onBackPressed() {
        // With an empty back stack, back first returns to page 0 and only exits from page 0 on a
        // double press.
        if (supportFragmentManager.backStackEntryCount == 0) {
            if (vpg_main.currentItem != 0) {
                vpg_main.setCurrentItem(0, false)
            } else {
                if (pressBackTwice) {
                    super.onBackPressed()
                    return
                }
                pressBackTwice = true
                Toast.makeText(this, R.string.back_to_exit, Toast.LENGTH_SHORT).show()
                // The no-argument Handler binds to the current thread's looper, which is the main
                // thread here.
                Handler().postDelayed({
                    pressBackTwice = false
                }, 2000)
            }
        } else {
            AdsUtil.showInterstitialBeforeDoAction(object : AdsListener {
                override fun callback(value: Any, where: Int) {
                    // The qualified super is needed because this call sits inside the anonymous
                    // AdsListener; it pops the top fragment.
                    super@MainActivity.onBackPressed()
                }
            })
        }

    }

    companion object {
        /**
         * Distinct codes let onRequestPermissionsResult and onActivityResult tell their own
         * requests apart.
         */
        const val REQUEST_PERMISSION_STORAGE = 213
        const val REQUEST_VIDEO_CAPTURE = 1
    }
}
