// Stand-in for wseemann's FFmpegMediaMetadataRetriever (native Android library); hands on to the host's ffprobe (metadata) and ffmpeg (frames).
package wseemann.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FFmpegMediaMetadataRetriever {
    public static final int OPTION_CLOSEST_SYNC = 0x02;

    public static final String METADATA_KEY_DURATION = "duration";
    public static final String METADATA_KEY_VIDEO_WIDTH = "video_width";
    public static final String METADATA_KEY_VIDEO_HEIGHT = "video_height";

    private String path;
    private final Map<String, String> metadata = new HashMap<>();

    /** Reads the first video stream's size, frame rate and rotation and the duration with ffprobe. */
    public void setDataSource(String path) throws IllegalArgumentException {
        // Only a path to an existing local file is accepted here, while the library's
        // setDataSource(String) also takes network URLs.
        if (path == null || !new File(path).isFile()) {
            throw new IllegalArgumentException("No such file: " + path);
        }
        this.path = path;
        metadata.clear();
        Map<String, String> probe = new HashMap<>();
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries",
                    "stream=width,height,r_frame_rate,avg_frame_rate:stream_tags=rotate"
                            + ":stream_side_data=rotation:format=duration",
                    "-of", "default=noprint_wrappers=1", path)
                    .redirectError(new File("/dev/null")).start();
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        probe.put(line.substring(0, eq), line.substring(eq + 1).trim());
                    }
                }
            }
            if (process.waitFor() != 0) {
                throw new IllegalArgumentException("ffprobe could not read " + path);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalArgumentException(e);
        }
        putIfNumber(METADATA_KEY_VIDEO_WIDTH, probe.get("width"));
        putIfNumber(METADATA_KEY_VIDEO_HEIGHT, probe.get("height"));
        String duration = probe.get("duration");
        if (duration != null && !duration.equals("N/A")) {
            metadata.put(METADATA_KEY_DURATION, String.valueOf(Math.round(Double.parseDouble(duration) * 1000)));
        }
        double rate = rational(probe.get("avg_frame_rate"));
        if (rate <= 0) {
            rate = rational(probe.get("r_frame_rate"));
        }
        if (rate > 0) {
            metadata.put("framerate", Math.round(rate * 100) % 100 != 0
                    ? String.format(Locale.US, "%.2f", rate) : String.valueOf(Math.round(rate)));
        }
        // The rotate tag (older ffprobe) is clockwise; display-matrix rotation is counter-clockwise.
        String rotate = probe.get("TAG:rotate");
        if (rotate == null && probe.get("rotation") != null) {
            long degrees = Math.round(Double.parseDouble(probe.get("rotation")));
            rotate = String.valueOf(((-degrees) % 360 + 360) % 360);
        }
        if (rotate != null) {
            metadata.put("rotate", rotate);
        }
    }

    /** Returns the value for the key, or null when the source has none. */
    public String extractMetadata(String key) {
        return metadata.get(key);
    }

    /** The frame at timeUs (microseconds), decoded by ffmpeg and scaled to width x height; null when there is none. */
    public Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
        // The option argument is ignored in this stub: ffmpeg seeks to timeUs and decodes the
        // first frame it reaches from there. The library instead uses option, such as
        // OPTION_CLOSEST_SYNC, to choose which frame near timeUs it returns.
        return frame(timeUs, "scale=" + width + ":" + height);
    }

    public void release() {
        path = null;
        metadata.clear();
    }

    private Bitmap frame(long timeUs, String filter) {
        if (path == null) {
            throw new IllegalStateException("setDataSource was not called");
        }
        List<String> command = Arrays.asList("ffmpeg", "-v", "error",
                "-ss", String.format(Locale.US, "%.6f", Math.max(0, timeUs) / 1000000.0), "-i", path,
                "-frames:v", "1", "-vf", filter, "-f", "image2pipe", "-vcodec", "png", "-");
        try {
            Process process = new ProcessBuilder(command).redirectError(new File("/dev/null")).start();
            process.getOutputStream().close();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    png.write(buffer, 0, n);
                }
            }
            process.waitFor();
            byte[] bytes = png.toByteArray();
            return bytes.length == 0 ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private void putIfNumber(String key, String value) {
        if (value != null && value.matches("\\d+")) {
            metadata.put(key, value);
        }
    }

    private static double rational(String value) {
        if (value == null) {
            return 0;
        }
        String[] parts = value.split("/");
        try {
            double num = Double.parseDouble(parts[0]);
            double den = parts.length > 1 ? Double.parseDouble(parts[1]) : 1;
            return den == 0 ? 0 : num / den;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
