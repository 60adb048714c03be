/*
 * Lets the user choose an export type, a quality level and an output size, collecting every choice
 * in one SaveConfig that is handed to the listener only when Save is tapped. onCreate wires the
 * radio groups and the slider, and each of them rewrites fields of that shared config.
 * setResolution supplies the slider range and the aspect ratio that the slider listener divides
 * by. The view lookups are lazy and resolve only after setContentView, so setSpeed and
 * setResolution belong after the dialog has been created.
 */
package com.qualeren.gifmaker.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.model.SaveConfig
import com.qualeren.gifmaker.util.SettingsPrefs
import kotlin.math.roundToInt

/**
 * The listener receives the same config instance the dialog has been mutating, once, when Save is
 * tapped.
 */
class SaveDialog(context: Context, private val listener: (SaveConfig) -> Unit) : Dialog(context) {

    /**
     * Each lookup runs on first access, which has to come after setContentView in onCreate or it
     * finds no view.
     */
    private val rdgType: RadioGroup by lazy { findViewById(R.id.rdg_type) }
    private val rdgQuality: RadioGroup by lazy { findViewById(R.id.rdg_quality) }
    private val tvSpeed: TextView by lazy { findViewById(R.id.tv_speed) }
    private val tvResolution: TextView by lazy { findViewById(R.id.tv_resolution) }
    private val sbResolution: SeekBar by lazy { findViewById(R.id.sb_resolution) }
    private val tvCancel: TextView by lazy { findViewById(R.id.tv_cancel) }
    private val tvSave: TextView by lazy { findViewById(R.id.tv_save) }

    /**
     * Shared by all the listeners below; onCreate overwrites quality from the saved GIF quality
     * before any user input.
     */
    private var config = SaveConfig()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features can only be requested before content is set, which is why this step
        // comes before setContentView.
        window?.run {
            requestFeature(Window.FEATURE_NO_TITLE)
        }

        setContentView(R.layout.dialog_save)

        // Applied after the content is set, so the dialog spans the full width but is only as tall
        // as its layout.
        window?.run {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }

        (rdgQuality.getChildAt(SettingsPrefs.gifQuality) as RadioButton).isChecked = true
        // The second type option is hidden when SettingsPrefs reports no ffmpeg support, which
        // leaves GIF as the only choice.
        rdgType.getChildAt(1).visibility = if (SettingsPrefs.ffmpegSupported) View.VISIBLE else View.GONE
        // The quality button is checked before the rdgQuality listener exists, so its value is
        // mirrored here by hand: high gives 1, low gives 30 and anything else gives 23.
        config.quality = when (SettingsPrefs.gifQuality) {
            SettingsPrefs.QUALITY_LOW -> 30
            SettingsPrefs.QUALITY_HIGH -> 1
            else -> 23
        }

        // Switching type re-checks the quality button remembered for that type, which fires the
        // rdgQuality listener and so updates config.quality too.
        rdgType.setOnCheckedChangeListener { group, _ ->
            when (group.checkedRadioButtonId) {
                R.id.rb_type_gif -> {
                    config.type = 0
                    (rdgQuality.getChildAt(SettingsPrefs.gifQuality) as RadioButton).isChecked = true
                }
                R.id.rp_type_video -> {
                    config.type = 1
                    (rdgQuality.getChildAt(SettingsPrefs.videoQuality) as RadioButton).isChecked = true
                }
            }
        }

        rdgQuality.setOnCheckedChangeListener { group, _ ->
            when (group.checkedRadioButtonId) {
                R.id.rb_quality_high -> config.quality = 1
                R.id.rb_quality_medium -> config.quality = 23
                R.id.rb_quality_low -> config.quality = 30
            }
        }

        sbResolution.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

            // Width grows in 4-pixel steps from 128 and height follows the stored ratio, both
            // rounded to even numbers. For example, progress 100 with a 16:9 ratio gives 528 by
            // 297, and 297 rounds to 298.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                config.width = (128 + progress * 4).toDouble().roundEven()
                config.height = ((128 + progress * 4) / resolutionRatio).roundEven()
                tvResolution.text = context.getString(R.string.number_resolution, config.width, config.height)
            }

        })

        tvCancel.setOnClickListener {
            dismiss()
        }

        tvSave.setOnClickListener {
            listener.invoke(config)
            dismiss()
        }
    }

    /**
     * Shows frames per second from the per-frame delay in milliseconds: 50 gives 20, and integer
     * division turns 30 into 33.
     */
    fun setSpeed(timeToNextFrame: Long) {
        tvSpeed.text = context.getString(R.string.number_speed, 1000 / timeToNextFrame)
    }

    private var resolutionRatio = 0.0
    /**
     * Stores the full source size and ratio, then sets the slider so that its top step reproduces
     * exportWidth. For example, 1080 gives a max of 238, and 128 + 238 * 4 is 1080 again. The
     * label uses the same formula as onProgressChanged.
     */
    fun setResolution(exportWidth: Int, exportHeight: Int) {
        config.width = exportWidth
        config.height = exportHeight
        resolutionRatio = exportWidth.toDouble() / exportHeight
        sbResolution.max = (exportWidth - 128) / 4
        sbResolution.progress = sbResolution.max
        tvResolution.text = context.getString(R.string.number_resolution, (128 + sbResolution.progress * 4).toDouble().roundEven(), ((128 + sbResolution.progress * 4) / resolutionRatio).roundEven())
    }

    // Rounds to the nearest even integer
    private fun Double.roundEven() = (this / 2).roundToInt() * 2

}
