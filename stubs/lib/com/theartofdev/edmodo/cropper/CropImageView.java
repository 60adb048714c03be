// Stand-in for Android Image Cropper's CropImageView (com.theartofdev.edmodo, not served here): the image with a fixed crop rectangle drawn over it.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The crop rectangle moves only through setCropRect and the aspect-ratio setters; touches do not
 * drag or resize it, as they do in the library.
 */
public class CropImageView extends AppCompatImageView {

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    /** In the bitmap's pixels; null without an image. */
    private Rect cropRect;
    private boolean fixedAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private OnCropImageCompleteListener onCropImageCompleteListener;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** Shows the bitmap with the default crop rectangle. */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.bitmap = bitmap;
        resetCropRect();
    }

    public void clearImage() {
        setImageBitmap(null);
    }

    /** The rectangle in the bitmap's pixels, kept inside the bitmap. */
    public void setCropRect(Rect rect) {
        if (bitmap == null || rect == null) return;
        Rect r = new Rect(rect);
        if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) return;
        cropRect = r;
        invalidate();
    }

    public Rect getCropRect() {
        return cropRect == null ? null : new Rect(cropRect);
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        resetCropRect();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        setFixedAspectRatio(true);
    }

    public void clearAspectRatio() {
        aspectRatioX = 1;
        aspectRatioY = 1;
        setFixedAspectRatio(false);
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        onCropImageCompleteListener = listener;
    }

    /** The crop of the shown bitmap, or null without an image. */
    public Bitmap getCroppedImage() {
        return bitmap == null ? null : crop(bitmap, cropRect);
    }

    /** Crops off the main thread; the listener gets the bitmap and rectangle on the main thread. */
    public void getCroppedImageAsync() {
        // Without an image the thread still runs and the listener hears a null bitmap and
        // rectangle, where the library starts no crop.
        final Bitmap source = bitmap;
        final Rect rect = getCropRect();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap cropped = source == null ? null : crop(source, rect);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Without a listener the result is dropped here, where the library throws
                        // IllegalArgumentException when no listener is set.
                        if (onCropImageCompleteListener != null) {
                            onCropImageCompleteListener.onCropImageComplete(
                                    CropImageView.this, new CropResult(cropped, rect));
                        }
                    }
                });
            }
        }, "CropImageView").start();
    }

    private static Bitmap crop(Bitmap source, Rect rect) {
        return Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height());
    }

    /** The whole image when free; the largest centred rectangle of the ratio when fixed. */
    private void resetCropRect() {
        if (bitmap == null) {
            cropRect = null;
        } else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (fixedAspectRatio) {
                if ((long) width * aspectRatioY > (long) height * aspectRatioX) {
                    width = Math.max(1, (int) ((long) height * aspectRatioX / aspectRatioY));
                } else {
                    height = Math.max(1, (int) ((long) width * aspectRatioY / aspectRatioX));
                }
            }
            int left = (bitmap.getWidth() - width) / 2;
            int top = (bitmap.getHeight() - height) / 2;
            cropRect = new Rect(left, top, left + width, top + height);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropRect == null || getDrawable() == null) return;
        // From bitmap pixels to drawable units, then through the image matrix onto the view.
        float scaleX = (float) getDrawable().getIntrinsicWidth() / bitmap.getWidth();
        float scaleY = (float) getDrawable().getIntrinsicHeight() / bitmap.getHeight();
        RectF shown = new RectF(cropRect.left * scaleX, cropRect.top * scaleY,
                cropRect.right * scaleX, cropRect.bottom * scaleY);
        getImageMatrix().mapRect(shown);
        shown.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(shown, borderPaint);
    }

    public interface OnCropImageCompleteListener {

        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {

        private final Bitmap bitmap;
        private final Rect cropRect;

        CropResult(Bitmap bitmap, Rect cropRect) {
            this.bitmap = bitmap;
            this.cropRect = cropRect;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Rect getCropRect() {
            return cropRect;
        }
    }
}
