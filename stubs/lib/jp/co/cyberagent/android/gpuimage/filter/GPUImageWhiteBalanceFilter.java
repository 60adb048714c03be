// Stand-in for GPUImage's GPUImageWhiteBalanceFilter (OpenGL ES shader, can't run on the JVM): keeps its colour temperature, renders nothing.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageWhiteBalanceFilter extends GPUImageFilter {

    private float temperature = 5000f;

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }
}
