// Stand-in for GPUImage's GPUImageVignetteFilter (OpenGL ES shader, can't run on the JVM): keeps its vignette start, renders nothing.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageVignetteFilter extends GPUImageFilter {

    private float vignetteStart = 0.3f;

    public void setVignetteStart(float vignetteStart) {
        this.vignetteStart = vignetteStart;
    }
}
