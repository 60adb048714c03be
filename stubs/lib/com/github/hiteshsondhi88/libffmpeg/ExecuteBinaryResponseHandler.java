// Stand-in for FFmpegAndroid's ExecuteBinaryResponseHandler (com.writingminds:FFmpegAndroid); FFmpeg.execute calls it on the main looper.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
