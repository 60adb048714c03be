// Stand-in for GPUImage's GPUImageGammaFilter (OpenGL ES shader, can't run on the JVM): keeps its gamma, renders nothing.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageGammaFilter extends GPUImageFilter {

    private float gamma = 1.2f;

    public void setGamma(float gamma) {
        this.gamma = gamma;
    }
}
