/*
 * Adapts a NativeImage to the Canvas interface, so annotation code paints into it directly. Width,
 * height and each set call pass straight through to the image.
 */
package day.alacraft.alascreen.mc;

import com.mojang.blaze3d.platform.NativeImage;

import day.alacraft.alascreen.annotate.Canvas;

/** A {@link Canvas} that paints straight into a {@link NativeImage}. */
public final class ImageCanvas implements Canvas {

    private final NativeImage image;

    public ImageCanvas(NativeImage image) {
        this.image = image;
    }

    @Override
    public int width() {
        return image.getWidth();
    }

    @Override
    public int height() {
        return image.getHeight();
    }

    @Override
    public void set(int x, int y, int argb) {
        image.setPixel(x, y, argb);
    }
}
