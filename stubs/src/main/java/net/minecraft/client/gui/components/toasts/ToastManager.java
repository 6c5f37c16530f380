// Stand-in for the game's toast manager: up to five toasts show, the rest wait; a hidden toast leaves.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ToastManager {

    private static final int SLOTS = 5;

    private final List<Toast> queued = new ArrayList<>();
    /** Showing toasts, with the time each came on screen. */
    private final Map<Toast, Long> visible = new LinkedHashMap<>();

    public void addToast(Toast toast) {
        queued.add(toast);
    }

    @SuppressWarnings("unchecked")
    public <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (Toast toast : visible.keySet()) {
            if (type.isInstance(toast) && token.equals(toast.getToken())) {
                return (T) toast;
            }
        }
        for (Toast toast : queued) {
            if (type.isInstance(toast) && token.equals(toast.getToken())) {
                return (T) toast;
            }
        }
        return null;
    }

    public double getNotificationDisplayTimeMultiplier() {
        return 1.0;
    }

    /** One frame's bookkeeping: show waiting toasts, update them, drop the ones that want to hide. */
    public void update(long nowMs) {
        while (visible.size() < SLOTS && !queued.isEmpty()) {
            visible.put(queued.removeFirst(), nowMs);
        }
        visible.entrySet().removeIf(entry -> {
            entry.getKey().update(this, nowMs - entry.getValue());
            if (entry.getKey().getWantedVisibility() == Toast.Visibility.HIDE) {
                entry.getKey().onFinishedRendering();
                return true;
            }
            return false;
        });
    }

    /** Draws the showing toasts down the right edge. */
    public void render(GuiGraphicsExtractor graphics, Font font, int screenWidth, long nowMs) {
        int y = 0;
        for (Map.Entry<Toast, Long> entry : visible.entrySet()) {
            Toast toast = entry.getKey();
            graphics.translate(screenWidth - toast.width(), y);
            toast.extractRenderState(graphics, font, nowMs - entry.getValue());
            graphics.translate(toast.width() - screenWidth, -y);
            y += toast.height();
        }
    }
}
