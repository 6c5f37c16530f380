// Stand-in for the game's GUI drawing: paints into a BufferedImage at window pixels (GUI units times the scale).
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {

    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 18);

    private final Graphics2D graphics;
    private final int scale;

    public GuiGraphicsExtractor(BufferedImage target, int scale) {
        this.graphics = target.createGraphics();
        this.scale = scale;
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setFont(AWT_FONT);
    }

    /** Moves the origin, in GUI units. */
    public void translate(int x, int y) {
        graphics.translate(x * scale, y * scale);
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x0, x1) * scale, Math.min(y0, y1) * scale,
                Math.abs(x1 - x0) * scale, Math.abs(y1 - y0) * scale);
    }

    /** Draws the part u0..u1, v0..v1 (fractions) of a registered texture over the rectangle. */
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        // A texture that was never registered fills the rectangle with plain magenta, where the
        // game draws its missing-texture pattern.
        DynamicTexture registered = Minecraft.getInstance().getTextureManager().getTexture(texture);
        BufferedImage image = registered == null ? null : registered.uploaded();
        if (image == null) {
            fill(x0, y0, x1, y1, 0xFFFF00FF);
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        graphics.drawImage(image, x0 * scale, y0 * scale, x1 * scale, y1 * scale,
                Math.round(u0 * w), Math.round(v0 * h), Math.round(u1 * w), Math.round(v1 * h), null);
    }

    /** A GUI sprite: drawn as a plain dark panel. */
    public void blitSprite(Object pipeline, Identifier sprite, int x, int y, int width, int height) {
        fill(x, y, x + width, y + height, 0xF0202020);
    }

    /**
     * The font argument and the shadow flag are both ignored here, while the game draws with the
     * given font and adds a drop shadow when the flag is set.
     */
    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        graphics.setColor(new Color(argb, true));
        graphics.drawString(text.text(), x * scale, (y + 8) * scale);
    }

    public void centeredText(Font font, Component text, int x, int y, int argb) {
        centeredText(font, new FormattedCharSequence(text.getString()), x, y, argb);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int argb) {
        text(font, text, x - font.width(text.text()) / 2, y, argb, true);
    }
}
