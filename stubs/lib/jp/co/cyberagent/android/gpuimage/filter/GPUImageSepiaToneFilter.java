// Stand-in for GPUImage's GPUImageSepiaToneFilter (OpenGL ES shader, can't run on the JVM): keeps its intensity, renders nothing.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageSepiaToneFilter extends GPUImageFilter {

    private float intensity = 1.0f;

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
