/*
 * Builds the editors' filter menu as three lists kept aligned by index, creates a new GPUImage
 * filter for a chosen FilterType, and wraps it in FilterAdjuster to turn a 0–100 setting into that
 * filter's own parameter. For entry i, filters[i] goes to createFilterForType, and the result goes
 * to FilterAdjuster, which adjusts[i] then drives. FilterAdjuster picks the setter from the
 * filter's runtime class, not from FilterType, so the two mappings must name the same classes.
 */
package com.qualeren.gifmaker.util

import android.content.Context

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter

object GPUImageFilterTools {

    /**
     * The filters offered in the editors, in list order. Each name but "None" has a preview at
     * assets/filter/<lowercase name>.jpg, and each adjust is the percent passed to adjust when
     * the filter is picked.
     */
    fun getFilters(): FilterList {
        val filters = FilterList()
        filters.addFilter("None", FilterType.NONE, 0)
        filters.addFilter("Balance", FilterType.WHITE_BALANCE, 30)
        filters.addFilter("Contrast", FilterType.CONTRAST, 60)
        filters.addFilter("Brightness", FilterType.BRIGHTNESS, 60)
        filters.addFilter("Saturation", FilterType.SATURATION, 75)
        filters.addFilter("Gamma", FilterType.GAMMA, 40)
        filters.addFilter("Exposure", FilterType.EXPOSURE, 55)
        filters.addFilter("Hue", FilterType.HUE, 25)
        filters.addFilter("Sepia", FilterType.SEPIA, 50)
        filters.addFilter("Grayscale", FilterType.GRAYSCALE, 0)
        filters.addFilter("Invert", FilterType.INVERT, 0)
        filters.addFilter("Sharpen", FilterType.SHARPEN, 60)
        filters.addFilter("Vignette", FilterType.VIGNETTE, 50)
        filters.addFilter("Posterize", FilterType.POSTERIZE, 20)
        filters.addFilter("Pixelation", FilterType.PIXELATION, 5)
        return filters
    }

    /**
     * The when covers every enum value with no else branch, so a new FilterType does not compile
     * until it is mapped here. Each call returns a new filter instance.
     */
    fun createFilterForType(context: Context, type: FilterType): GPUImageFilter {
        return when (type) {
            FilterType.NONE -> GPUImageFilter()
            FilterType.WHITE_BALANCE -> GPUImageWhiteBalanceFilter()
            FilterType.CONTRAST -> GPUImageContrastFilter()
            // Brightness starts at 0f; the picked percent then moves it through FilterAdjuster,
            // where 60 gives 0.2.
            FilterType.BRIGHTNESS -> GPUImageBrightnessFilter(0f)
            FilterType.SATURATION -> GPUImageSaturationFilter()
            FilterType.GAMMA -> GPUImageGammaFilter()
            FilterType.EXPOSURE -> GPUImageExposureFilter()
            FilterType.HUE -> GPUImageHueFilter()
            FilterType.SEPIA -> GPUImageSepiaToneFilter()
            FilterType.GRAYSCALE -> GPUImageGrayscaleFilter()
            FilterType.INVERT -> GPUImageColorInvertFilter()
            FilterType.SHARPEN -> GPUImageSharpenFilter()
            FilterType.VIGNETTE -> GPUImageVignetteFilter()
            FilterType.POSTERIZE -> GPUImagePosterizeFilter()
            FilterType.PIXELATION -> GPUImagePixelationFilter()
        }
    }

    /**
     * Menu order comes from the addFilter calls in getFilters, not from the order declared here.
     */
    enum class FilterType {
        NONE, WHITE_BALANCE, CONTRAST, BRIGHTNESS, SATURATION, GAMMA, EXPOSURE, HUE, SEPIA,
        GRAYSCALE, INVERT, SHARPEN, VIGNETTE, POSTERIZE, PIXELATION
    }

    /**
     * addFilter appends to all three lists together, so index i describes one entry in each;
     * appending to a single list directly would shift every later entry out of line.
     */
    class FilterList {
        val names: MutableList<String> = ArrayList()
        val filters: MutableList<FilterType> = ArrayList()
        val adjusts: MutableList<Int> = ArrayList()

        fun addFilter(name: String, filter: FilterType, adjust: Int) {
            names.add(name)
            filters.add(filter)
            adjusts.add(adjust)
        }
    }

    /**
     * Maps a percent from 0 to 100 onto the filter's own range. Filters with no setting (plain,
     * grayscale, invert) cannot be adjusted.
     */
    class FilterAdjuster(filter: GPUImageFilter) {
        /**
         * The setter is chosen once, from the filter's runtime class. Any class without a case
         * gets null, and adjust then does nothing. Posterize truncates its value with toInt: 20
         * percent gives 1 + 49 × 0.2 = 10.8, which becomes 10 levels.
         */
        private val adjuster: ((Int) -> Unit)? = when (filter) {
            is GPUImageWhiteBalanceFilter -> { percent -> filter.setTemperature(range(percent, 2000f, 8000f)) }
            is GPUImageContrastFilter -> { percent -> filter.setContrast(range(percent, 0f, 2f)) }
            is GPUImageBrightnessFilter -> { percent -> filter.setBrightness(range(percent, -1f, 1f)) }
            is GPUImageSaturationFilter -> { percent -> filter.setSaturation(range(percent, 0f, 2f)) }
            is GPUImageGammaFilter -> { percent -> filter.setGamma(range(percent, 0f, 3f)) }
            is GPUImageExposureFilter -> { percent -> filter.setExposure(range(percent, -10f, 10f)) }
            is GPUImageHueFilter -> { percent -> filter.setHue(range(percent, 0f, 360f)) }
            is GPUImageSepiaToneFilter -> { percent -> filter.setIntensity(range(percent, 0f, 2f)) }
            is GPUImageSharpenFilter -> { percent -> filter.setSharpness(range(percent, -4f, 4f)) }
            is GPUImageVignetteFilter -> { percent -> filter.setVignetteStart(range(percent, 0f, 1f)) }
            is GPUImagePosterizeFilter -> { percent -> filter.setColorLevels(range(percent, 1f, 50f).toInt()) }
            is GPUImagePixelationFilter -> { percent -> filter.setPixel(range(percent, 1f, 100f)) }
            else -> null
        }

        /**
         * Callers can check this before offering a slider for the filter.
         */
        fun canAdjust(): Boolean = adjuster != null

        fun adjust(percent: Int) {
            adjuster?.invoke(percent)
        }

        /**
         * The mapping is linear, with 0 giving start and 100 giving end. Percents outside 0..100
         * are not clamped and extrapolate past the range. For example, white balance at 30 gives
         * 2000 + 6000 × 0.3 = 3800, and sharpen at 60 gives -4 + 8 × 0.6 = 0.8.
         */
        private fun range(percent: Int, start: Float, end: Float): Float =
            (end - start) * percent / 100f + start
    }
}
