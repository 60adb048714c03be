// Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif, native); an image view that shows the drawable (a GifDrawable) it is given.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class GifImageView extends AppCompatImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
