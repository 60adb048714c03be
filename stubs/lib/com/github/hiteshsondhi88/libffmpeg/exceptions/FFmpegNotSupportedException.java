// Stand-in for FFmpegAndroid's FFmpegNotSupportedException (com.writingminds:FFmpegAndroid); declared by FFmpeg.loadBinary, never thrown here.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
