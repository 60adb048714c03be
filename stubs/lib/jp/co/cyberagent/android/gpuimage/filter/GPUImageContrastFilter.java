// Stand-in for GPUImage's GPUImageContrastFilter (OpenGL ES shader, can't run on the JVM): keeps its contrast, renders nothing.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageContrastFilter extends GPUImageFilter {

    private float contrast = 1.2f;

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }
}
