// Stand-in for a texture made from an image: upload() makes the pixels what drawing sees.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.util.function.Supplier;

public class DynamicTexture implements AutoCloseable {

    private final NativeImage pixels;
    private BufferedImage uploaded;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean useCalloc) {
        this(label, new NativeImage(width, height, useCalloc));
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        uploaded = pixels.toBufferedImage();
    }

    /** What the last upload sent, or null once closed. */
    public BufferedImage uploaded() {
        return uploaded;
    }

    @Override
    public void close() {
        pixels.close();
        uploaded = null;
    }
}
