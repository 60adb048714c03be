// Stand-in for GPUImage's GPUImagePixelationFilter (OpenGL ES shader, can't run on the JVM): keeps its pixel size, renders nothing.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImagePixelationFilter extends GPUImageFilter {

    private float pixel = 1f;

    public void setPixel(float pixel) {
        this.pixel = pixel;
    }
}
