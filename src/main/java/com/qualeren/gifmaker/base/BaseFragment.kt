/*
 * Base for the app's fragments. It inflates the layout a subclass returns from layout(), and on
 * creation it logs an analytics event named after the concrete subclass. It also keeps the hosting
 * MainActivity for toasts, thread switching and back navigation. mainActivity is assigned only in
 * onCreateView, so helpers that read it must not run before the view is created.
 */
package com.qualeren.gifmaker.base

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.flurry.android.FlurryAgent
import com.qualeren.gifmaker.ui.activity.MainActivity

abstract class BaseFragment : Fragment() {

    /**
     * Assigned in onCreateView; reading it earlier throws, because the lateinit property is still
     * uninitialized.
     */
    lateinit var mainActivity: MainActivity
        protected set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FlurryAgent.logEvent(this::class.java.simpleName)
    }

    protected abstract fun layout(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(layout(), container, false)
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = activity as MainActivity
        return view
    }

    fun showToast(text: String, length: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(mainActivity, text, length).show()
    }

    fun showToast(textResId: Int, length: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(mainActivity, textResId, length).show()
    }

    private fun isOnMainThread() = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Starts a new thread only when called on the main looper; on any other thread callback runs
     * synchronously on the caller.
     */
    fun ensureBackgroundThread(callback: () -> Unit) {
        if (isOnMainThread()) {
            Thread {
                callback()
            }.start()
        } else {
            callback()
        }
    }

    /**
     * Posts through the activity only when called off the main looper; on the main thread callback
     * runs immediately.
     */
    fun runOnUiThread(callback: () -> Unit) {
        if (isOnMainThread()) {
            callback()
        } else {
            mainActivity.runOnUiThread {
                callback()
            }
        }
    }

    fun onBackPressed() {
        mainActivity.onBackPressed()
    }
}
