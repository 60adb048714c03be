// Stand-in for GPUImage (OpenGL ES renderer, can't run on the JVM): holds the image of a GPUImageView; filters are not rendered.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class GPUImage {

    public enum ScaleType { CENTER_INSIDE }

    private final ImageView imageView;

    GPUImage(ImageView imageView) {
        this.imageView = imageView;
    }

    /** Clears the shown image until the next setImage. */
    public void deleteImage() {
        imageView.setImageBitmap(null);
    }

    /**
     * No pixel processing: a new mutable bitmap with the frame as it is, as the renderer also
     * hands back a new bitmap, so callers may draw on or recycle it without touching the frame.
     */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
