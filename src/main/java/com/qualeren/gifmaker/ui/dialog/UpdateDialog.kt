/*
 * Shows an update or promotion prompt whose title, message, icon, button text and link all come
 * from FlurryPrefs. onCreate fills and wires the views. show() decides whether the dialog appears
 * at all: prompts not flagged as ads always appear, while ad prompts are limited per target
 * package by a display count kept in SharedPreferences, an install check and a random roll. The
 * action button opens the link, preferring the Play Store app for Play Store URLs.
 */
package com.qualeren.gifmaker.ui.dialog

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.qualeren.gifmaker.AppGIF
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.ad.FlurryPrefs
import com.qualeren.gifmaker.extension.beGone
import java.util.Random

class UpdateDialog(context: Context) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The title feature has to be requested before setContentView, and the layout size is
        // applied after it.
        val dialogWindow = window
        if (dialogWindow != null) {
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE)

        }

        setContentView(R.layout.dialog_update)

        if (dialogWindow != null) {
            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        }

        val tvTitle = findViewById<TextView>(R.id.tv_title)
        val tvMessage = findViewById<TextView>(R.id.tv_message)
        val tvTime = findViewById<TextView>(R.id.tv_time)
        val imgIcon = findViewById<AppCompatImageView>(R.id.img_icon)
        val btnCancel = findViewById<TextView>(R.id.btn_cancel)
        val btnOk = findViewById<TextView>(R.id.btn_ok)

        tvTime.text = getCurrentTimeText()
        tvMessage.text = FlurryPrefs.updateMessage
        tvTitle.text = FlurryPrefs.updateTitle
        btnOk.text = FlurryPrefs.updateActionTitle
        // Glide loads the icon from FlurryPrefs.updateIcon into the image view asynchronously.
        Glide.with(context)
            .load(FlurryPrefs.updateIcon)
            .into(imgIcon)
        // Mode 2 makes the prompt mandatory: back presses and outside taps no longer dismiss it,
        // and the cancel button is removed, leaving only the action button.
        if (FlurryPrefs.updateMode == 2) {
            setCancelable(false)
            btnCancel.beGone()
        }
        btnCancel.setOnClickListener {
            dismiss()
        }
        btnOk.setOnClickListener {
            install(context, FlurryPrefs.updateLink)
            dismiss()
        }

        // The ad label stays visible only when the prompt is flagged as an ad.
        if (FlurryPrefs.updateIsAd != 1) {
            findViewById<View>(R.id.tv_ads).beGone()
        }
    }

    /**
     * An ad prompt needs more than one app open, a stored count for targetID below adsLimit, and
     * the target package not installed. A roll of 0 to 99 must then fall under adsFrequency, so a
     * frequency of 30 shows about three times in ten and 0 never shows. Each display adds one to
     * the stored count.
     */
    override fun show() {
        if (FlurryPrefs.updateIsAd != 1) {
            super.show()
            return
        }
        if (FlurryPrefs.openAppTimes > 1 && getAdShownCount(FlurryPrefs.targetID) < FlurryPrefs.adsLimit
            && !isPackageInstalled(FlurryPrefs.targetID, context.packageManager)
        ) {
            val chance = Random().nextInt(100)
            try {
                if (chance < FlurryPrefs.adsFrequency) {
                    super.show()
                    setAdShownCount(FlurryPrefs.targetID, getAdShownCount(FlurryPrefs.targetID) + 1)
                }
            } catch (e: Exception) {
                print(e.message)
                super.show()
                setAdShownCount(FlurryPrefs.targetID, getAdShownCount(FlurryPrefs.targetID) + 1)
            }
        }
    }

    /**
     * Flag 0 asks for no extra package details; a missing package throws NameNotFoundException,
     * which is read as not installed.
     */
    private fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * For a Play Store link, the package id is what is left after stripping the details prefix, so
     * ending with id=abc gives abc. The market scheme is tried first, and the https page is the
     * fallback when no app handles it.
     */
    private fun install(context: Context, url: String) {
        if (url.contains("https://play.google.com/")) {
            val packagename: String =
                url.replace("https://play.google.com/store/apps/details?id=", "")
            try {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$packagename")
                    )
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                )
            } catch (anfe: ActivityNotFoundException) {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packagename")
                    )
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                )
            }
        } else {
            // Any other link is opened with a plain view intent.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }


    /**
     * Gives a 12-hour clock with an AM/PM marker, such as 03:07 PM.
     */
    private fun getCurrentTimeText(): String {
        return DateFormat.format(
            "hh:mm aa",
            System.currentTimeMillis()
        ).toString()
    }

    /**
     * Counts are kept in the GM_pref file, keyed by the target package id; a key that was never
     * written reads as 0.
     */
    private fun getAdShownCount(key: String): Int {
        return AppGIF.app.getSharedPreferences("GM_pref", Context.MODE_PRIVATE).getInt(key, 0)
    }

    /**
     * apply writes asynchronously, so show does not wait on disk.
     */
    private fun setAdShownCount(key: String, value: Int) {
        val sharedPref =
            AppGIF.app.getSharedPreferences("GM_pref", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putInt(key, value)
        editor.apply()
    }
}
