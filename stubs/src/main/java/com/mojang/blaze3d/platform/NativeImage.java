// Stand-in for the game's image class: ARGB pixels in memory, PNG through javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {

    public enum Format { RGBA }

    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    /**
     * useCalloc is ignored, because the Java array always starts zero-filled; the game's
     * NativeImage leaves its memory uninitialised unless useCalloc is true.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(byte[] png) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) {
            throw new IOException("Not an image");
        }
        return of(image);
    }

    public static NativeImage of(BufferedImage image) {
        NativeImage result = new NativeImage(image.getWidth(), image.getHeight(), false);
        image.getRGB(0, 0, result.width, result.height, result.pixels, 0, result.width);
        return result;
    }

    public BufferedImage toBufferedImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, live(), 0, width);
        return image;
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Bounds are not checked here or in setPixel, unlike the game, which throws
     * IllegalArgumentException; an x past the row wraps, so on a 4-wide image (4, 0) reads (0, 1).
     */
    public int getPixel(int x, int y) {
        return live()[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        live()[y * width + x] = argb;
    }

    public void fillRect(int x, int y, int w, int h, int argb) {
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                setPixel(col, row, argb);
            }
        }
    }

    public void copyFrom(NativeImage other) {
        System.arraycopy(other.live(), 0, live(), 0, Math.min(pixels.length, other.pixels.length));
    }

    public void copyRect(NativeImage target, int srcX, int srcY, int dstX, int dstY, int w, int h,
            boolean flipX, boolean flipY) {
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int from = getPixel(srcX + (flipX ? w - 1 - col : col), srcY + (flipY ? h - 1 - row : row));
                target.setPixel(dstX + col, dstY + row, from);
            }
        }
    }

    /** Scales the given part of this image to fill {@code target}. */
    public void resizeSubRectTo(int x, int y, int w, int h, NativeImage target) {
        BufferedImage scaled = new BufferedImage(target.width, target.height, BufferedImage.TYPE_INT_ARGB);
        var graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(toBufferedImage(), 0, 0, target.width, target.height, x, y, x + w, y + h, null);
        graphics.dispose();
        scaled.getRGB(0, 0, target.width, target.height, target.live(), 0, target.width);
    }

    public void writeToFile(Path file) throws IOException {
        if (!ImageIO.write(toBufferedImage(), "png", file.toFile())) {
            throw new IOException("No PNG writer");
        }
    }

    public boolean isClosed() {
        return pixels == null;
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] live() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return pixels;
    }
}
