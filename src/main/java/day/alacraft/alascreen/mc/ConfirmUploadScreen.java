/*
 * Shows a captured image as a scaled preview with an annotation editor, and hands the player's
 * choice to one of three callbacks. init registers the image as a texture once and places the
 * action buttons first, because buttonRowTop sets where the checkbox goes. previewRect derives the
 * image box from that same value, both for drawing and for routing mouse input to the editor. The
 * decided flag stops onClose from running the cancel callback after an upload or save-only choice.
 * removed releases the texture and the editor's resources.
 */
package day.alacraft.alascreen.mc;

import day.alacraft.alascreen.annotate.Crop;
import day.alacraft.alascreen.annotate.Markup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * The preview shown after a capture: the image, an editor to draw on and crop it,
 * then Upload, Save only (when the capture was not saved), or Cancel.
 */
public final class ConfirmUploadScreen extends Screen {

    /**
     * Top y of the preview area, which is also where the editor panel starts; the title and
     * wrapped warning are drawn above it.
     */
    private static final int HEADER = 56;
    private static final int MARGIN = 24;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_PADDING = 12;
    private static final int MIN_BUTTON_WIDTH = 80;

    private static final int TEXT = 0xFFFFFFFF;
    private static final int MUTED = 0xFFA0A0A0;
    private static final int WARNING = 0xFFFFD24A;

    private final CapturedShot shot;
    private final BiConsumer<CapturedShot, Markup> onUpload;
    private final BiConsumer<CapturedShot, Markup> onSaveOnly;
    private final Runnable onCancel;
    /**
     * Only ever receives TRUE, from confirm when the checkbox is ticked; nothing here reports
     * false.
     */
    private final Consumer<Boolean> onRememberChanged;
    private final AnnotationEditor editor;
    private final int sourceWidth;
    private final int sourceHeight;
    // The texture backing the preview is registered lazily in init().
    private final Identifier textureId;
    private DynamicTexture texture;
    private Checkbox remember;
    // The row's top edge, kept so the preview is laid out above the buttons.
    private int buttonRowTop;
    /**
     * Set by every choice, so onCancel runs at most once and never after an upload or save-only.
     */
    private boolean decided;

    public ConfirmUploadScreen(CapturedShot shot, int sourceWidth, int sourceHeight,
            BiConsumer<CapturedShot, Markup> onUpload, BiConsumer<CapturedShot, Markup> onSaveOnly,
            Runnable onCancel, Consumer<Boolean> onRememberChanged) {
        super(Component.translatable("alascreen.confirm.title"));
        this.shot = shot;
        this.onUpload = onUpload;
        this.onSaveOnly = onSaveOnly;
        this.onCancel = onCancel;
        this.onRememberChanged = onRememberChanged;
        this.editor = new AnnotationEditor(Minecraft.getInstance(), sourceWidth, sourceHeight);
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        // The nanoTime suffix gives each screen instance its own texture path, so each preview
        // registers its own texture.
        this.textureId = Identifier.fromNamespaceAndPath(
                "alascreen", "preview/" + Long.toHexString(System.nanoTime()));
    }

    @Override
    protected void init() {
        // init runs again whenever the widgets are rebuilt, for example on resize; the null check
        // keeps the texture from being created and registered a second time.
        if (texture == null) {
            texture = new DynamicTexture(() -> "Ala Screen preview", shot.image());
            minecraft.getTextureManager().register(textureId, texture);
        }
        // Must run before the checkbox is placed, since the checkbox's y is read from
        // buttonRowTop.
        layOutButtons();

        editor.init(width, HEADER, font, this::addRenderableWidget);

        // Centred on an assumed width of 150 and placed 26 above the button row, below the details
        // line.
        remember = addRenderableWidget(Checkbox.builder(Component.translatable("alascreen.confirm.remember"), font)
                .pos((width - 150) / 2, buttonRowTop - 26)
                .tooltip(Tooltip.create(Component.translatable("alascreen.confirm.remember.tooltip")))
                .build());
    }

    /**
     * Places the action buttons and records the y of their row's top edge.
     *
     * <p>Sized to their labels and laid out in one row. If the row does not fit
     * the screen, the buttons stack vertically instead.
     */
    private void layOutButtons() {
        List<Button> buttons = new ArrayList<>();
        buttons.add(Button.builder(Component.translatable("alascreen.confirm.upload"), pressed -> confirm()).build());
        if (shot.savedTo().isEmpty()) {
            // Offered only when the capture has not already been saved.
            buttons.add(Button.builder(Component.translatable("alascreen.confirm.save_only"), pressed -> saveOnly())
                    .build());
        }
        buttons.add(Button.builder(Component.translatable("alascreen.confirm.cancel"), pressed -> onClose()).build());

        final int gap = BUTTON_PADDING / 2;
        final int available = width - 2 * MARGIN;

        // Starting at minus one gap makes the total hold n-1 gaps, e.g. three 80-wide buttons with
        // gap 6 give -6 + 3*86 = 252.
        int row = -gap;
        for (Button button : buttons) {
            row += widthFor(button.getMessage()) + gap;
        }

        // The row fits, so it is centred horizontally, with its top at 34 above the bottom edge.
        if (row <= available) {
            int x = (width - row) / 2;
            int y = height - 34;
            for (Button button : buttons) {
                int buttonWidth = widthFor(button.getMessage());
                button.setPosition(x, y);
                button.setWidth(buttonWidth);
                addRenderableWidget(button);
                x += buttonWidth + gap;
            }
            buttonRowTop = y;
            return;
        }

        // Too many buttons for the width: stack them instead of truncating.
        int stackWidth = Math.min(available, 240);
        int x = (width - stackWidth) / 2;
        // Each extra button raises the stack by 24, so the last button still sits at height - 34,
        // e.g. three buttons on a 240-high screen get y = 158, 182 and 206.
        int y = height - 34 - 24 * (buttons.size() - 1);
        buttonRowTop = y;
        for (Button button : buttons) {
            button.setPosition(x, y);
            button.setWidth(stackWidth);
            addRenderableWidget(button);
            y += 24;
        }
    }

    /** Width needed by {@code label}, padded so text never touches the edges. */
    private int widthFor(Component label) {
        // Label width plus 12 on each side, never under 80; a 40-wide label gets 64, raised to 80.
        return Math.max(MIN_BUTTON_WIDTH, font.width(label) + 2 * BUTTON_PADDING);
    }

    /**
     * Sends the current markup without reporting the remember checkbox.
     */
    private void saveOnly() {
        decided = true;
        onSaveOnly.accept(shot, editor.markup());
        minecraft.gui.setScreen(null);
    }

    private void confirm() {
        decided = true;
        // remember is only set in init, hence the null check.
        if (remember != null && remember.selected()) {
            onRememberChanged.accept(Boolean.TRUE);
        }
        onUpload.accept(shot, editor.markup());
        minecraft.gui.setScreen(null);
    }

    @Override
    public void onClose() {
        if (!decided) {
            decided = true;
            onCancel.run();
        }
        minecraft.gui.setScreen(null);
    }

    @Override
    public void removed() {
        // Clearing the field means a later removed call does not release the texture a second
        // time.
        if (texture != null) {
            minecraft.getTextureManager().release(textureId);
            texture = null;
        }
        editor.release();
        super.removed();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so clicking a button does not also draw on the image.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        int[] preview = previewRect();
        // The editor receives the preview rect so it can map screen coordinates onto the image;
        // with no rect the click is ignored.
        return preview != null && editor.mouseClicked(event.x(), event.y(), event.button(), preview);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // Unlike clicks, the editor sees a drag before the widgets do, and gets Shift for its own
        // use.
        int[] preview = previewRect();
        if (preview != null
                && editor.mouseDragged(event.x(), event.y(), event.hasShiftDown(), preview)) {
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // No position is passed, so the editor can end its action wherever the pointer is
        // released.
        if (editor.mouseReleased()) {
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Ctrl+Z undoes and Ctrl+Shift+Z redoes; if the editor reports nothing was done, the key
        // falls through to the screen.
        if (InputCompat.isUndo(event) && (event.hasShiftDown() ? editor.redoKey() : editor.undoKey())) {
            return true;
        }
        // Plain digit keys go to the editor; with Ctrl held they are left to the screen.
        if (!event.hasControlDown() && editor.digitKey(event.key())) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Drawn before the widgets, so it sits behind them.
        editor.extractPanel(graphics);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        graphics.centeredText(font, title, width / 2, 18, TEXT);

        // The warning is wrapped to the width between the margins and drawn one line per font
        // height, starting below the title at 18.
        int line = 34;
        for (FormattedCharSequence part : font.split(Component.translatable("alascreen.confirm.warning"), width - 2 * MARGIN)) {
            graphics.centeredText(font, part, width / 2, line, WARNING);
            line += font.lineHeight;
        }

        drawPreview(graphics);

        // Drawn 42 above the button row, just above the checkbox at 26.
        graphics.centeredText(font, details(), width / 2, buttonRowTop - 42, MUTED);

        // Drawn last, on top of the image.
        editor.extractDecorations(graphics);
    }

    /** Screen rect {@code [x, y, width, height]} the preview is drawn into, or null. */
    private int[] previewRect() {
        // The same inset is used on both sides, the larger of the margin and the editor's side
        // reserve.
        int left = Math.max(MARGIN, AnnotationEditor.SIDE_RESERVE);
        int right = width - left;
        int boxWidth = right - left;
        // The box runs from HEADER down to 48 above the buttons, leaving room for the details line
        // and checkbox; it is clamped at 0 on very short screens.
        int boxHeight = Math.max(0, buttonRowTop - 48 - HEADER);
        if (boxWidth <= 0 || boxHeight <= 0 || shot.width() <= 0 || shot.height() <= 0) {
            return null;
        }

        double scale = Math.min((double) boxWidth / shot.width(), (double) boxHeight / shot.height());
        // Capping at 1 keeps small captures at their real size, never enlarged. A 1920x1080 shot
        // in a 400x200 box gets min(0.208, 0.185) = 0.185, drawn 356x200 and offset (400-356)/2 =
        // 22 from the left.
        scale = Math.min(scale, 1);
        int drawWidth = Math.max(1, (int) Math.round(shot.width() * scale));
        int drawHeight = Math.max(1, (int) Math.round(shot.height() * scale));
        return new int[] {
            left + (boxWidth - drawWidth) / 2,
            HEADER + (boxHeight - drawHeight) / 2,
            drawWidth,
            drawHeight
        };
    }

    private void drawPreview(GuiGraphicsExtractor graphics) {
        int[] preview = previewRect();
        if (preview == null) {
            return;
        }
        int x0 = preview[0];
        int y0 = preview[1];
        int drawWidth = preview[2];
        int drawHeight = preview[3];

        // A thin frame around the image.
        graphics.fill(x0 - 1, y0 - 1, x0 + drawWidth + 1, y0 + drawHeight + 1, 0xFF3A3A3A);
        // UVs 0 to 1 stretch the whole texture over the scaled rect.
        graphics.blit(textureId, x0, y0, x0 + drawWidth, y0 + drawHeight, 0f, 1f, 0f, 1f);

        // The overlay is drawn before the crop, so the crop is drawn on top of the strokes.
        editor.extractOverlay(graphics, x0, y0, drawWidth, drawHeight);
        editor.extractCrop(graphics, x0, y0, drawWidth, drawHeight);
    }

    private Component details() {
        // With no crop, the line shows the full capture size and its encoded byte size.
        Crop crop = editor.visibleCrop();
        if (crop == null) {
            return Component.translatable("alascreen.confirm.details",
                    shot.width(), shot.height(), ChatFormat.size(shot.bytes()));
        }
        // The crop is mapped onto the source dimensions to report the resulting size.
        int[] cut = crop.pixels(sourceWidth, sourceHeight);
        // Index 2 and 3 of the pixel rect are the cropped width and height.
        return Component.translatable("alascreen.confirm.details_cropped", cut[2], cut[3]);
    }

    @Override
    public boolean isPauseScreen() {
        // Pauses the game while the preview is open, where the game can be paused.
        return true;
    }
}
