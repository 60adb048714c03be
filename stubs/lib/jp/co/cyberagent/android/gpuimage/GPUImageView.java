// Stand-in for GPUImage's GPUImageView (OpenGL ES, can't run on the JVM): shows the bitmap as it is and keeps the filter.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImageView extends FrameLayout {

    private final ImageView imageView;
    private final GPUImage gpuImage;
    private GPUImageFilter filter;
    private GPUImage.ScaleType scaleType;

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        gpuImage = new GPUImage(imageView);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public GPUImage.ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        this.scaleType = scaleType;
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /** Channels from 0 to 1 as for OpenGL's clear colour; larger values count as 1. */
    public void setBackgroundColor(float red, float green, float blue) {
        setBackgroundColor(Color.rgb(channel(red), channel(green), channel(blue)));
    }

    private static int channel(float value) {
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255);
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    /** The filter is kept; the view still shows the image unfiltered. */
    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void setImage(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
