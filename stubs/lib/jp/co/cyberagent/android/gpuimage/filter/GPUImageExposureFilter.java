// Stand-in for GPUImage's GPUImageExposureFilter (OpenGL ES shader, can't run on the JVM): keeps its exposure, renders nothing.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageExposureFilter extends GPUImageFilter {

    private float exposure = 0f;

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }
}
