// Stand-in for GPUImage's GPUImageGrayscaleFilter (OpenGL ES shader, can't run on the JVM): a grayscale filter with no setting, renders nothing.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageGrayscaleFilter extends GPUImageFilter {
}
