// Stand-in for GPUImage's GPUImageColorInvertFilter (OpenGL ES shader, can't run on the JVM): a colour inversion filter with no setting, renders nothing.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageColorInvertFilter extends GPUImageFilter {
}
