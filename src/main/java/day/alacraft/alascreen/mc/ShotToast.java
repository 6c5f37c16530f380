/*
 * Shows a timed confirmation toast for a shot. layOut splits the title and hint to fit fixed
 * columns and caps their line counts. It also scales the shot into a thumbnail cell and derives
 * the toast height from those results. extractRenderState then draws the background, title lines,
 * framed thumbnail and hint lines at the same offsets. update picks the wanted visibility from the
 * time seen on its first call and the manager's display-time multiplier, dismiss forces HIDE and
 * onFinishedRendering marks the toast finished. reset reruns the layout and clears those flags, so
 * one instance and its texture can be shown again.
 */
package day.alacraft.alascreen.mc;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * The on-screen confirmation: a toast with a title, a scaled-down thumbnail of
 * the shot and a hint beside it.
 *
 * <p>Every toast shares one {@link #TOKEN}, so a newer one becomes the current
 * toast and replaces the previous immediately.
 */
public final class ShotToast implements Toast {

    /** One token for every Ala Screen toast, so a newer one replaces the last. */
    private static final Object TOKEN = new Object();

    private static final Identifier BACKGROUND = Identifier.withDefaultNamespace("toast/system");

    /**
     * The title column is 160 - 18 - 8 = 134 pixels wide; the hint column beside the thumbnail
     * cell is 160 - 18 - 6 - 48 - 8 = 80.
     */
    private static final int WIDTH = 160;
    private static final int LEFT = 18;         // the title's and thumbnail's left edge
    private static final int TOP = 7;           // the title's first line
    private static final int BOTTOM = 7;
    private static final int RIGHT = 8;
    private static final int LINE = 12;         // spacing of both text columns
    private static final int TITLE_GAP = 4;
    private static final int THUMBNAIL_WIDTH = 48;
    private static final int THUMBNAIL_MAX_HEIGHT = 32;
    private static final int THUMBNAIL_GAP = 6;
    private static final int MAX_TITLE_LINES = 2;
    private static final int MAX_HINT_LINES = 3;

    /**
     * Base display time, scaled in update by the manager's notification multiplier.
     */
    private static final long SHOW_FOR_MS = 5_000L;

    private static final int TITLE = 0xFFFFFFFF;
    private static final int HINT = 0xFFA0A0A0;
    private static final int FRAME = 0xFF3A3A3A;

    private final Identifier textureId;

    private List<FormattedCharSequence> titleLines;
    private List<FormattedCharSequence> hintLines;
    private int thumbnailWidth;
    private int thumbnailHeight;
    private int height;

    private boolean dismissed;
    private Toast.Visibility wanted = Toast.Visibility.SHOW;
    private boolean finished;
    /**
     * -1 means no start time has been recorded yet; update stores the first fullyVisibleForMs it
     * receives.
     */
    private long showingSince = -1L;

    public ShotToast(Identifier textureId, Font font, int shotWidth, int shotHeight,
            Component title, Component hint) {
        this.textureId = textureId;
        layOut(font, shotWidth, shotHeight, title, hint);
    }

    /** Replaces the title and hint and shows again, reusing the texture. */
    public void reset(Font font, int shotWidth, int shotHeight, Component title, Component hint) {
        layOut(font, shotWidth, shotHeight, title, hint);
        dismissed = false;
        finished = false;
        // Without clearing the start time, a reused toast would be timed from its earlier showing
        // and could hide at once.
        showingSince = -1L;
        wanted = Toast.Visibility.SHOW;
    }

    private void layOut(Font font, int shotWidth, int shotHeight, Component title, Component hint) {
        int titleWidth = WIDTH - LEFT - RIGHT;
        int hintWidth = WIDTH - LEFT - THUMBNAIL_GAP - THUMBNAIL_WIDTH - RIGHT;
        // Only the first lines are kept, so long text is cut off rather than making the toast
        // taller than two title lines and three hint lines.
        titleLines = clip(font.split(title, titleWidth), MAX_TITLE_LINES);
        hintLines = clip(font.split(hint, hintWidth), MAX_HINT_LINES);

        if (shotWidth > 0 && shotHeight > 0) {
            // The smaller ratio fits both limits and keeps the aspect ratio; a 1920x1080 shot
            // gives min(0.025, 0.0296) = 0.025, a 48x27 thumbnail.
            double scale = Math.min((double) THUMBNAIL_WIDTH / shotWidth,
                    (double) THUMBNAIL_MAX_HEIGHT / shotHeight);
            // The floor of 1 keeps a very thin shot at least one pixel wide and tall.
            thumbnailWidth = Math.max(1, (int) Math.round(shotWidth * scale));
            thumbnailHeight = Math.max(1, (int) Math.round(shotHeight * scale));
        } else {
            // A zero size makes drawThumbnail skip the image, so the hint text alone sets the row
            // height.
            thumbnailWidth = 0;
            thumbnailHeight = 0;
        }

        // With one title line, a 27-pixel thumbnail and two hint lines: 7 + 12 + 4 + max(27, 24) +
        // 7 = 57.
        int rowHeight = Math.max(thumbnailHeight, hintLines.size() * LINE);
        height = TOP + titleLines.size() * LINE + TITLE_GAP + rowHeight + BOTTOM;
    }

    private static List<FormattedCharSequence> clip(List<FormattedCharSequence> lines, int max) {
        // Lists within the limit are returned unchanged.
        return lines.size() <= max ? lines : lines.subList(0, max);
    }

    @Override
    public Object getToken() {
        return TOKEN;
    }

    /**
     * Gives the shared token without needing an instance; it is the same object getToken returns.
     */
    public static Object token() {
        return TOKEN;
    }

    @Override
    public int width() {
        return WIDTH;
    }

    @Override
    public int height() {
        return height;
    }

    @Override
    public Toast.Visibility getWantedVisibility() {
        return wanted;
    }

    @Override
    public void update(ToastManager manager, long fullyVisibleForMs) {
        if (showingSince < 0L) {
            showingSince = fullyVisibleForMs;
        }
        double showFor = SHOW_FOR_MS * manager.getNotificationDisplayTimeMultiplier();
        // Once dismissed the result stays HIDE however little time has passed; a multiplier of 2
        // stretches the display time to 10,000 ms.
        wanted = !dismissed && fullyVisibleForMs - showingSince < showFor
                ? Toast.Visibility.SHOW
                : Toast.Visibility.HIDE;
    }

    /** Hide at the next frame. */
    public void dismiss() {
        dismissed = true;
        wanted = Toast.Visibility.HIDE;
    }

    /** Whether the toast is currently being drawn. */
    public boolean isShowing() {
        return !dismissed && !finished && wanted == Toast.Visibility.SHOW;
    }

    @Override
    public boolean hasFinished() {
        return finished;
    }

    @Override
    public void onFinishedRendering() {
        // From here hasFinished reports true until reset clears it.
        finished = true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font,
            long fullyVisibleForMs) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, BACKGROUND, 0, 0, WIDTH, height);

        int y = TOP;
        for (FormattedCharSequence line : titleLines) {
            graphics.text(font, line, LEFT, y, TITLE, false);
            y += LINE;
        }

        // Same offset that layOut used for the height, so the thumbnail and hint rows fit inside
        // the background.
        int top = TOP + titleLines.size() * LINE + TITLE_GAP;
        drawThumbnail(graphics, top);

        // The hint starts past the full thumbnail cell, at x = 72, even when no thumbnail is
        // drawn.
        int x = LEFT + THUMBNAIL_WIDTH + THUMBNAIL_GAP;
        y = top;
        for (FormattedCharSequence line : hintLines) {
            graphics.text(font, line, x, y, HINT, false);
            y += LINE;
        }
    }

    /** Blits the small on-screen shot, centred in its cell, with a thin frame. */
    private void drawThumbnail(GuiGraphicsExtractor graphics, int top) {
        if (thumbnailWidth <= 0 || thumbnailHeight <= 0) {
            return;
        }
        // Centres narrower thumbnails in the 48-pixel cell; a 1080x1920 shot scales to 18x32, so
        // x0 = 18 + 15 = 33.
        int x0 = LEFT + (THUMBNAIL_WIDTH - thumbnailWidth) / 2;
        // The frame is one pixel larger on every side and is filled first, so the image covers all
        // of it but a border.
        graphics.fill(x0 - 1, top - 1, x0 + thumbnailWidth + 1, top + thumbnailHeight + 1, FRAME);
        // UVs from 0 to 1 map the whole texture onto the thumbnail rectangle.
        graphics.blit(textureId, x0, top, x0 + thumbnailWidth, top + thumbnailHeight, 0f, 1f, 0f, 1f);
    }
}
