// Stand-in for FFmpegAndroid's FFmpegLoadBinaryResponseHandler (com.writingminds:FFmpegAndroid); FFmpeg.loadBinary calls it on the main looper.
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler {
    void onStart();

    void onFinish();

    void onSuccess();

    void onFailure();
}
