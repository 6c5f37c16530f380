// Stand-in for the game's checkbox: a box and its label; a click ticks it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Checkbox extends AbstractWidget {

    private boolean selected;

    private Checkbox(int x, int y, Component message, Font font) {
        super(x, y, 21 + font.width(message), 17, message);
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    public boolean selected() {
        return selected;
    }

    @Override
    protected void onClick() {
        selected = !selected;
    }

    /**
     * This draws even when visible is false, unlike the game, which skips hidden widgets.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        graphics.fill(x, y, x + 17, y + 17, 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + 16, y + 16, selected ? 0xFF55FF55 : 0xFF000000);
        graphics.text(font, new FormattedCharSequence(getMessage().getString()), x + 21, y + 4, 0xFFE0E0E0, true);
    }

    public static final class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;

        private Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        /**
         * The tooltip is dropped here, unlike the game's builder, which attaches it to the
         * checkbox.
         */
        public Builder tooltip(Tooltip tooltip) {
            return this;
        }

        public Checkbox build() {
            return new Checkbox(x, y, message, font);
        }
    }
}
