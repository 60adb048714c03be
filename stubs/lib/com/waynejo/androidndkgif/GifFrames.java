// Helper of the androidndkgif and android-gif-drawable stand-ins (GifDecoder, GifImageIterator, GifDrawable): reads a GIF with the JDK's javax.imageio reader and composites each frame onto the logical screen.
package com.waynejo.androidndkgif;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

public final class GifFrames {
    public final int width;
    public final int height;
    public final int frameCount;
    /** Delay of the frame last composited, in milliseconds. */
    public int delayMs;

    private final ImageInputStream input;
    private final ImageReader reader;
    private final int[] canvas;
    private int[] saved;
    private int next;
    private String disposal = "none";
    private int left, top, right, bottom;

    public GifFrames(ImageInputStream input) throws IOException {
        this.input = input;
        this.reader = ImageIO.getImageReadersByFormatName("gif").next();
        try {
            reader.setInput(input, false, false);
            frameCount = reader.getNumImages(true);
            if (frameCount < 1) {
                throw new IOException("GIF has no frames");
            }
            int w = 0;
            int h = 0;
            IIOMetadata stream = reader.getStreamMetadata();
            Node screen = stream == null ? null
                    : child(stream.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            if (screen != null) {
                w = number(screen, "logicalScreenWidth");
                h = number(screen, "logicalScreenHeight");
            }
            if (w <= 0 || h <= 0) {
                w = reader.getWidth(0);
                h = reader.getHeight(0);
            }
            width = w;
            height = h;
            canvas = new int[w * h];
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    public boolean hasNext() {
        return next < frameCount;
    }

    /** Composites the next frame and returns the canvas (ARGB, width x height; reused by later calls). */
    public int[] next() throws IOException {
        int index = next++;
        if (index == 0) {
            Arrays.fill(canvas, 0);
            saved = null;
        } else if ("restoreToBackgroundColor".equals(disposal)) {
            for (int y = top; y < bottom; y++) {
                Arrays.fill(canvas, y * width + left, y * width + right, 0);
            }
        } else if ("restoreToPrevious".equals(disposal) && saved != null) {
            System.arraycopy(saved, 0, canvas, 0, canvas.length);
        }
        Node root = reader.getImageMetadata(index).getAsTree("javax_imageio_gif_image_1.0");
        Node descriptor = child(root, "ImageDescriptor");
        Node control = child(root, "GraphicControlExtension");
        disposal = control == null ? "none" : control.getAttributes().getNamedItem("disposalMethod").getNodeValue();
        delayMs = control == null ? 0 : number(control, "delayTime") * 10;
        if ("restoreToPrevious".equals(disposal)) {
            saved = canvas.clone();
        }
        BufferedImage image = reader.read(index);
        int frameWidth = image.getWidth();
        int frameHeight = image.getHeight();
        int[] pixels = image.getRGB(0, 0, frameWidth, frameHeight, null, 0, frameWidth);
        int x0 = descriptor == null ? 0 : number(descriptor, "imageLeftPosition");
        int y0 = descriptor == null ? 0 : number(descriptor, "imageTopPosition");
        left = Math.min(Math.max(x0, 0), width);
        top = Math.min(Math.max(y0, 0), height);
        right = Math.min(Math.max(x0 + frameWidth, 0), width);
        bottom = Math.min(Math.max(y0 + frameHeight, 0), height);
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int pixel = pixels[(y - y0) * frameWidth + (x - x0)];
                if ((pixel >>> 24) != 0) {
                    canvas[y * width + x] = pixel;
                }
            }
        }
        return canvas;
    }

    /** Starts again from the first frame. */
    public void rewind() {
        next = 0;
    }

    public void close() {
        reader.dispose();
        try {
            input.close();
        } catch (IOException ignored) {
        }
    }

    private static Node child(Node parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (name.equals(node.getNodeName())) {
                return node;
            }
        }
        return null;
    }

    private static int number(Node node, String attribute) {
        Node item = node.getAttributes().getNamedItem(attribute);
        return item == null ? 0 : Integer.parseInt(item.getNodeValue());
    }
}
