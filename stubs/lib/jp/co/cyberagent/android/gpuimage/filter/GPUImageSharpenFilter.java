// Stand-in for GPUImage's GPUImageSharpenFilter (OpenGL ES shader, can't run on the JVM): keeps its sharpness, renders nothing.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageSharpenFilter extends GPUImageFilter {

    private float sharpness = 0f;

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }
}
