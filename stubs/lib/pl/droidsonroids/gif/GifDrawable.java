// Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif, native); hands on to the androidndkgif stand-in's GifFrames (javax.imageio GIF reader) and steps frames on the main looper.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.waynejo.androidndkgif.GifFrames;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Shows the GIF's frames in turn while running. Like the library it starts out running; frames advance
 * (by each frame's delay) only while a view holds it as its drawable.
 */
public class GifDrawable extends Drawable implements Animatable {
    private final GifFrames frames;
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            scheduled = false;
            if (!running) {
                return;
            }
            try {
                showNextFrame();
            } catch (IOException e) {
                running = false;
                return;
            }
            invalidateSelf();
            schedule();
        }
    };
    private boolean running = true;
    private boolean scheduled;
    private int delayMs;

    public GifDrawable(String filePath) throws IOException {
        this(Files.readAllBytes(Paths.get(filePath)));
    }

    /** Reads the whole buffer, from 0 to its capacity, whatever its position. */
    public GifDrawable(ByteBuffer buffer) throws IOException {
        this(bytes(buffer));
    }

    private GifDrawable(byte[] data) throws IOException {
        frames = new GifFrames(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)));
        bitmap = Bitmap.createBitmap(frames.width, frames.height, Bitmap.Config.ARGB_8888);
        showNextFrame();
    }

    public int getNumberOfFrames() {
        return frames.frameCount;
    }

    @Override
    public void start() {
        running = true;
        schedule();
    }

    @Override
    public void stop() {
        running = false;
        scheduled = false;
        handler.removeCallbacks(advance);
    }

    /** Stops it and frees its frame; it can't be drawn after this. */
    public void recycle() {
        stop();
        bitmap.recycle();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, null, getBounds(), paint);
        schedule();
    }

    @Override
    public int getIntrinsicWidth() {
        return frames.width;
    }

    @Override
    public int getIntrinsicHeight() {
        return frames.height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private void showNextFrame() throws IOException {
        if (!frames.hasNext()) {
            frames.rewind();
        }
        int[] canvas = frames.next();
        bitmap.setPixels(canvas, 0, frames.width, 0, 0, frames.width, frames.height);
        // A frame of 10 ms or less is shown for 100 ms, as browsers do.
        delayMs = frames.delayMs > 10 ? frames.delayMs : 100;
    }

    private void schedule() {
        if (running && !scheduled && frames.frameCount > 1 && getCallback() != null) {
            scheduled = true;
            handler.postDelayed(advance, delayMs);
        }
    }

    private static byte[] bytes(ByteBuffer buffer) {
        ByteBuffer all = buffer.duplicate();
        all.clear();
        byte[] data = new byte[all.remaining()];
        all.get(data);
        return data;
    }
}
