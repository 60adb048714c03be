// Stand-in for GPUImage's GPUImagePosterizeFilter (OpenGL ES shader, can't run on the JVM): keeps its colour levels, renders nothing.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImagePosterizeFilter extends GPUImageFilter {

    private int colorLevels = 10;

    public void setColorLevels(int colorLevels) {
        this.colorLevels = colorLevels;
    }
}
