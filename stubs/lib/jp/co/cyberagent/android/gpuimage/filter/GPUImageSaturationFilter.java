// Stand-in for GPUImage's GPUImageSaturationFilter (OpenGL ES shader, can't run on the JVM): keeps its saturation, renders nothing.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageSaturationFilter extends GPUImageFilter {

    private float saturation = 1.0f;

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }
}
