// Stand-in for GPUImage's GPUImageFilter (OpenGL ES shader, can't run on the JVM): a filter that changes nothing.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageFilter {
}
