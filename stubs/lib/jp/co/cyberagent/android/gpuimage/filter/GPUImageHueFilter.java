// Stand-in for GPUImage's GPUImageHueFilter (OpenGL ES shader, can't run on the JVM): keeps its hue, renders nothing.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageHueFilter extends GPUImageFilter {

    private float hue = 90f;

    public void setHue(float hue) {
        this.hue = hue;
    }
}
