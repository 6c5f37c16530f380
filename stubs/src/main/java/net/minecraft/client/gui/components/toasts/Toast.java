// Stand-in for the game's toast: a small card at the top right that decides when to hide.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {

    enum Visibility { SHOW, HIDE }

    Object NO_TOKEN = new Object();

    default Object getToken() {
        return NO_TOKEN;
    }

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    Visibility getWantedVisibility();

    void update(ToastManager manager, long fullyVisibleForMs);

    default boolean hasFinished() {
        return false;
    }

    default void onFinishedRendering() {
    }

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleForMs);
}
