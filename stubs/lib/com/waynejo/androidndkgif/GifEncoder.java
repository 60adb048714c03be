// Stand-in for androidndkgif's GifEncoder (com.waynejo:androidndkgif, native); hands on to the JDK's javax.imageio GIF writer (animated, looping).
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class GifEncoder {
    /** Kept for the callers; the JDK writer has one way of encoding. */
    public enum EncodingType {
        ENCODING_TYPE_SIMPLE_FAST
    }

    private int width;
    private int height;
    private FileOutputStream file;
    private ImageOutputStream output;
    private ImageWriter writer;
    private boolean started;

    public void init(int width, int height, String path, EncodingType encodingType) throws FileNotFoundException {
        this.width = width;
        this.height = height;
        file = new FileOutputStream(path);
        output = new MemoryCacheImageOutputStream(file);
        // The JDK's GIF writer does the colour reduction here, while the library's encoder runs in
        // native code, so files written from the same frames can differ in palette and bytes from
        // the library's output.
        writer = ImageIO.getImageWritersByFormatName("gif").next();
        writer.setOutput(output);
        started = false;
    }

    /** Appends the bitmap (scaled to the init size if it differs) shown for delayMs; false if it can't be written. */
    public boolean encodeFrame(Bitmap bitmap, int delayMs) {
        if (writer == null) {
            return false;
        }
        Bitmap frame = bitmap.getWidth() == width && bitmap.getHeight() == height
                ? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        if (frame != bitmap) {
            frame.recycle();
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        try {
            if (!started) {
                writer.prepareWriteSequence(null);
            }
            writer.writeToSequence(new IIOImage(image, null, frameMetadata(delayMs, !started)), null);
            started = true;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Finishes the file. */
    public void close() {
        if (writer == null) {
            return;
        }
        try {
            if (started) {
                writer.endWriteSequence();
            }
            output.close();
        } catch (IOException ignored) {
        } finally {
            writer.dispose();
            writer = null;
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    private IIOMetadata frameMetadata(int delayMs, boolean first) throws IOException {
        IIOMetadata metadata = writer.getDefaultImageMetadata(
                ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB), null);
        String format = metadata.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
        IIOMetadataNode control = child(root, "GraphicControlExtension");
        control.setAttribute("disposalMethod", "none");
        control.setAttribute("userInputFlag", "FALSE");
        control.setAttribute("transparentColorFlag", "FALSE");
        control.setAttribute("delayTime", Integer.toString(Math.max(0, delayMs / 10)));
        control.setAttribute("transparentColorIndex", "0");
        if (first) {
            IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
            loop.setAttribute("applicationID", "NETSCAPE");
            loop.setAttribute("authenticationCode", "2.0");
            loop.setUserObject(new byte[] {1, 0, 0});
            child(root, "ApplicationExtensions").appendChild(loop);
        }
        metadata.setFromTree(format, root);
        return metadata;
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (name.equals(root.item(i).getNodeName())) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }
}
