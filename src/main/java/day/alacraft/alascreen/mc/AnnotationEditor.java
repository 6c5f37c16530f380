/*
 * Builds a side pad of tool, crop, clear, undo and redo buttons with colour swatches and width
 * slots. It turns mouse input over the preview into strokes and crop frames kept in an
 * EditHistory, and paints the marks into a dynamic texture drawn over the preview. init must run
 * first, since sync and the extract methods use the buttons it builds. The caller then passes
 * clicks, drags and releases with the preview rectangle as {x, y, width, height}, and calls the
 * extract methods each frame. Points are stored as fractions of the preview, and a dirty flag
 * decides when the overlay texture is repainted.
 */
package day.alacraft.alascreen.mc;

import com.mojang.blaze3d.platform.NativeImage;

import day.alacraft.alascreen.annotate.Crop;
import day.alacraft.alascreen.annotate.EditHistory;
import day.alacraft.alascreen.annotate.Markup;
import day.alacraft.alascreen.annotate.Rasterizer;
import day.alacraft.alascreen.annotate.Stroke;
import day.alacraft.alascreen.annotate.Tool;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import org.lwjgl.glfw.GLFW;

/**
 * The annotation pad beside the preview: tool buttons, colour swatches and
 * stroke widths, with undo, redo, clear and crop.
 */
final class AnnotationEditor {

    /**
     * Fits two button columns exactly: 5 + 20 + 2 + 20 + 5 = 52.
     */
    static final int DOCK_WIDTH = 52;
    /** Horizontal room kept free for the pad. */
    static final int SIDE_RESERVE = 68;
    private static final int PAD = 5;
    private static final int BUTTON = 20;
    private static final int GAP = 2;
    private static final int SECTION = 5;
    private static final int SWATCH = 12;
    /**
     * A 12-pixel swatch plus a 3-pixel gap; three per row end at 5 + 2 * 15 + 12 = 47, leaving PAD
     * free on the right.
     */
    private static final int SWATCH_STEP = 15;

    /** Stroke widths: small, medium, large. */
    private static final float[] WIDTHS = {0.004f, 0.008f, 0.014f};
    /** Palette: red, yellow, green, cyan, white, black. */
    private static final int[] PALETTE = {
            0xFFFF5555, 0xFFFFFF55, 0xFF55FF55, 0xFF55FFFF, 0xFFFFFFFF, 0xFF000000};

    /**
     * Redaction strokes always use this colour, whatever swatch is selected.
     */
    private static final int COVER = 0xFF1E1E1E;
    private static final int PANEL = 0xFFC6C6C6;
    private static final int PANEL_LIGHT = 0xFFFFFFFF;
    private static final int PANEL_SHADOW = 0xFF555555;
    private static final int OUTLINE = 0xFF000000;
    private static final int SLOT = 0xFF8B8B8B;
    private static final int ICON = 0xFFFFFFFF;
    /**
     * Pixel colour for undo, redo and clear icons while their button is inactive.
     */
    private static final int ICON_OFF = 0xFFA0A0A0;
    private static final int SELECTED = 0xFFFFFFFF;

    /**
     * Ten-by-ten bitmaps where '#' is a lit pixel, drawn 5 pixels inside a 20-pixel button so they
     * sit centred. Every tool that gets a button needs an entry here, because extractDecorations
     * looks up each button's tool in this map.
     */
    private static final Map<Tool, String[]> ICONS = Map.of(
            Tool.ARROW, new String[] {
                    "....######",
                    "......####",
                    ".....#####",
                    "....###.##",
                    "...###...#",
                    "..###.....",
                    ".###......",
                    "###.......",
                    "##........",
                    "#........."},
            Tool.FRAME, new String[] {
                    "##########",
                    "##########",
                    "##......##",
                    "##......##",
                    "##......##",
                    "##......##",
                    "##......##",
                    "##......##",
                    "##########",
                    "##########"},
            Tool.PEN, new String[] {
                    "......###.",
                    ".....#####",
                    "....#####.",
                    "...#####..",
                    "..#####...",
                    ".#####....",
                    ".####.....",
                    "#.##......",
                    "##........",
                    "#........."},
            Tool.REDACT, new String[] {
                    "##########",
                    "#.#.#.#.##",
                    "##.#.#.#.#",
                    "#.#.#.#.##",
                    "##.#.#.#.#",
                    "#.#.#.#.##",
                    "##.#.#.#.#",
                    "#.#.#.#.##",
                    "##.#.#.#.#",
                    "##########"});
    private static final String[] UNDO_ICON = {
            "..#.......",
            ".##.......",
            "#######...",
            ".##....#..",
            "..#.....#.",
            ".........#",
            ".........#",
            "........#.",
            "......##..",
            "..####...."};
    /**
     * Redo reuses the undo arrow with every row reversed, so it points the other way.
     */
    private static final String[] REDO_ICON = mirrored(UNDO_ICON);
    private static final String[] CLEAR_ICON = {
            "##......##",
            "###....###",
            ".###..###.",
            "..######..",
            "...####...",
            "...####...",
            "..######..",
            ".###..###.",
            "###....###",
            "##......##"};
    private static final String[] CROP_ICON = {
            ".##.......",
            ".##.......",
            "########..",
            "########..",
            ".##...##..",
            ".##...##..",
            ".#########",
            ".#########",
            "......##..",
            "......##.."};

    /**
     * Partly transparent black laid over the parts of the preview outside the kept area.
     */
    private static final int CROP_SHADE = 0xB0000000;
    private static final int CROP_EDGE = 0xFFFFFFFF;
    /** Size of a crop handle square, in screen pixels. */
    private static final int HANDLE = 4;
    /** Slack around the preview for grabbing a crop handle, in screen pixels. */
    private static final int REACH = HANDLE;

    /**
     * Index i of DIGIT_KEYS selects DIGIT_TOOLS[i]; the one key past the end of this array arms
     * cropping instead, matching the [1] to [5] tooltip digits.
     */
    private static final Tool[] DIGIT_TOOLS = {Tool.ARROW, Tool.FRAME, Tool.PEN, Tool.REDACT};
    /**
     * Compared as-is against the key code that digitKey receives.
     */
    private static final int[] DIGIT_KEYS = {
            GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_4, GLFW.GLFW_KEY_5};

    private final Minecraft minecraft;
    /**
     * Built from the current nanoTime in hex, so each editor registers its overlay texture under
     * its own id.
     */
    private final Identifier overlayId;
    /**
     * Source image size, used for the crop's aspect ratio and for its too-small and whole-image
     * checks.
     */
    private final int sourceWidth;
    private final int sourceHeight;

    /**
     * Holds the committed strokes and crop, and answers undo, redo and clear.
     */
    private final EditHistory edits = new EditHistory();
    /** The stroke being drawn right now, as points relative to the preview; null when idle. */
    private List<Stroke.Point> drawing;

    private Tool tool = Tool.ARROW;
    /**
     * While true, right-button drags edit the crop instead of drawing; the chosen tool is kept and
     * returns when a tool is picked again.
     */
    private boolean cropping;
    private int colour = PALETTE[0];
    /**
     * Index into WIDTHS and into the thickness slots; it starts on the middle width.
     */
    private int widthIndex = 1;
    private boolean open;
    /** Crop drag: the crop in force when grabbed, what the grab hit, and where. */
    private Crop cropStart;
    private Crop.Handle cropHandle;
    /**
     * Non-null only while a crop gesture is under way; mouseDragged and mouseReleased check it
     * before any stroke.
     */
    private Stroke.Point cropFrom;
    /** The crop frame while dragging. */
    private Crop cropLive;
    /** True once a drag has begun or a handle was grabbed, so the live frame is shown. */
    private boolean cropDragging;

    private Button toggle;
    /**
     * An EnumMap, so buttons are iterated in the Tool enum's order.
     */
    private final Map<Tool, Button> toolButtons = new EnumMap<>(Tool.class);
    private Button cropButton;
    private Button undo;
    private Button redo;
    private Button clear;
    /**
     * Kept from init because digitKey has no font of its own to pass to setOpen.
     */
    private Font font;

    private int screenWidth;
    private int dockX;
    private int dockY;
    private int dockHeight;
    /**
     * Tops of the swatch rows and of the thickness row, both fixed by init.
     */
    private int swatchY;
    private int thicknessY;

    private DynamicTexture overlay;
    /**
     * Overlay size in window pixels; a change in either dimension forces a new texture.
     */
    private int overlayWidth;
    private int overlayHeight;
    /**
     * Starts true so the first overlay extract paints the texture.
     */
    private boolean dirty = true;

    AnnotationEditor(Minecraft minecraft, int sourceWidth, int sourceHeight) {
        this.minecraft = minecraft;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.overlayId = Identifier.fromNamespaceAndPath("alascreen",
                "marks/" + Long.toHexString(System.nanoTime()));
    }

    /**
     * Stacks buttons in two columns and advances y row by row. With topY T, the rows land at T+5,
     * T+27, T+49 and T+74, the swatches at T+99, the widths at T+130, and dockHeight comes to 147.
     */
    void init(int screenWidth, int topY, Font toggleFont, Consumer<Button> buttons) {
        this.screenWidth = screenWidth;
        this.font = toggleFont;

        // The pad sits 8 pixels in from the right screen edge.
        dockX = screenWidth - 8 - DOCK_WIDTH;
        dockY = topY;
        int left = dockX + PAD;
        int right = left + BUTTON + GAP;
        int y = dockY + PAD;

        // Cleared first, so a repeated init leaves no buttons from an earlier layout in the map.
        toolButtons.clear();
        buttons.accept(toolButton(Tool.ARROW, "alascreen.annotate.arrow", 1, left, y));
        buttons.accept(toolButton(Tool.FRAME, "alascreen.annotate.frame", 2, right, y));
        y += BUTTON + GAP;
        buttons.accept(toolButton(Tool.PEN, "alascreen.annotate.pen", 3, left, y));
        buttons.accept(toolButton(Tool.REDACT, "alascreen.annotate.redact", 4, right, y));
        y += BUTTON + GAP;
        // Crop only arms cropping; it leaves the current tool untouched.
        cropButton = iconButton(withDigit("alascreen.annotate.crop", 5), left, y,
                button -> cropping = true);
        clear = iconButton(Component.translatable("alascreen.annotate.clear"), right, y,
                button -> clearAll());
        buttons.accept(cropButton);
        buttons.accept(clear);
        y += BUTTON + SECTION;
        undo = iconButton(Component.translatable("alascreen.annotate.undo"), left, y,
                button -> undoLast());
        redo = iconButton(Component.translatable("alascreen.annotate.redo"), right, y,
                button -> redoLast());
        buttons.accept(undo);
        buttons.accept(redo);
        y += BUTTON + SECTION;
        swatchY = y;
        // Two swatch rows, because the six colours are laid out three per row.
        y += SWATCH + GAP + SWATCH + SECTION;
        thicknessY = y;
        y += SWATCH + PAD;
        dockHeight = y - dockY;

        toggle = Button.builder(toggleLabel(), button -> toggle(toggleFont)).build();
        placeToggle(toggleFont);
        buttons.accept(toggle);
        // Must follow the button creation above, because sync sets their visibility and active
        // state.
        sync();
    }

    Markup markup() {
        return edits.markup();
    }

    /** The crop frame as currently shown: live while it is being dragged. */
    Crop visibleCrop() {
        // cropDragging decides the view. A click that neither grabs a handle nor moves keeps
        // showing the committed crop.
        return cropDragging ? cropLive : edits.crop();
    }

    /** An icon button whose tooltip carries the action name and the keyboard shortcut. */
    private Button toolButton(Tool target, String key, int digit, int x, int y) {
        Button button = iconButton(withDigit(key, digit), x, y, b -> {
            tool = target;
            cropping = false;
        });
        toolButtons.put(target, button);
        return button;
    }

    /** Tooltip text "Action [n]" - the digit is the one-key shortcut. */
    private static Component withDigit(String key, int digit) {
        return Component.translatable(key).append(Component.literal(" [" + digit + "]"));
    }

    /**
     * The label stays empty; extractDecorations paints the icon on top of the button.
     */
    private static Button iconButton(Component tooltip, int x, int y, Button.OnPress onPress) {
        return Button.builder(Component.empty(), onPress)
                .bounds(x, y, BUTTON, BUTTON)
                .tooltip(Tooltip.create(tooltip))
                .build();
    }

    private static String[] mirrored(String[] icon) {
        String[] flipped = new String[icon.length];
        for (int i = 0; i < icon.length; i++) {
            flipped[i] = new StringBuilder(icon[i]).reverse().toString();
        }
        return flipped;
    }

    private Component toggleLabel() {
        return Component.translatable(open ? "alascreen.annotate.close" : "alascreen.annotate.open");
    }

    /** Top right corner, just inside the screen edge. */
    private void placeToggle(Font toggleFont) {
        // The width is the text plus 16 pixels, kept 4 pixels from the top and right edges. It is
        // recomputed whenever the label changes, since the open and close texts differ in width.
        int width = toggleFont.width(toggle.getMessage()) + 16;
        toggle.setWidth(width);
        toggle.setPosition(screenWidth - 4 - width, 4);
    }

    private void toggle(Font toggleFont) {
        setOpen(!open, toggleFont);
    }

    /**
     * Drops any stroke or crop gesture in progress, so none survives the pad being opened or
     * closed.
     */
    private void setOpen(boolean value, Font toggleFont) {
        open = value;
        drawing = null;
        cropFrom = null;
        cropDragging = false;
        toggle.setMessage(toggleLabel());
        placeToggle(toggleFont);
        sync();
    }

    /**
     * Repaints only when the history actually moved.
     */
    private void undoLast() {
        if (edits.undo()) {
            changed();
        }
    }

    private void redoLast() {
        if (edits.redo()) {
            changed();
        }
    }

    private void clearAll() {
        edits.clear();
        changed();
    }

    /**
     * Returns false when there is nothing to undo, leaving the key free for the caller to handle.
     */
    boolean undoKey() {
        if (!edits.canUndo()) {
            return false;
        }
        undoLast();
        return true;
    }

    boolean redoKey() {
        if (!edits.canRedo()) {
            return false;
        }
        redoLast();
        return true;
    }

    /** Number-key shortcut: opens the pad if needed and switches the tool. */
    boolean digitKey(int key) {
        for (int i = 0; i < DIGIT_KEYS.length; i++) {
            if (DIGIT_KEYS[i] != key) {
                continue;
            }
            if (!open) {
                setOpen(true, font);
            }
            if (i < DIGIT_TOOLS.length) {
                tool = DIGIT_TOOLS[i];
                cropping = false;
            } else {
                cropping = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Marks the overlay for repainting and refreshes the button states.
     */
    private void changed() {
        dirty = true;
        sync();
    }

    /**
     * Visibility follows open, while active state follows the history: clear is enabled only when
     * there are marks or a crop.
     */
    private void sync() {
        for (Button button : toolButtons.values()) {
            button.visible = open;
        }
        cropButton.visible = open;
        undo.visible = open;
        redo.visible = open;
        clear.visible = open;
        undo.active = edits.canUndo();
        redo.active = edits.canRedo();
        clear.active = edits.hasMarksOrCrop();
    }

    /** Handles a click: swatches and widths take any button; drawing and cropping take the right one. */
    boolean mouseClicked(double mouseX, double mouseY, int button, int[] preview) {
        if (!open) {
            return false;
        }
        for (int i = 0; i < PALETTE.length; i++) {
            if (inside(mouseX, mouseY, swatchX(i), swatchRowY(i), SWATCH, SWATCH)) {
                colour = PALETTE[i];
                return true;
            }
        }
        for (int i = 0; i < WIDTHS.length; i++) {
            if (inside(mouseX, mouseY, swatchX(i), thicknessY, SWATCH, SWATCH)) {
                widthIndex = i;
                return true;
            }
        }
        // Any other button falls through unconsumed.
        if (button != GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            return false;
        }
        if (cropping) {
            return startCrop(mouseX, mouseY, preview);
        }
        if (!inside(mouseX, mouseY, preview[0], preview[1], preview[2], preview[3])) {
            return false;
        }
        // A new stroke starts with one point and is shown at once through the dirty flag.
        drawing = new ArrayList<>();
        drawing.add(point(mouseX, mouseY, preview));
        dirty = true;
        return true;
    }

    /**
     * Clicks up to REACH outside the preview still count, so handles sitting on its edge can be
     * grabbed. handleAt gets the click and the reach as fractions of the preview: for a
     * 200-pixel-wide preview, a reach of 4 pixels becomes 0.02.
     */
    private boolean startCrop(double mouseX, double mouseY, int[] preview) {
        if (!inside(mouseX, mouseY, preview[0] - REACH, preview[1] - REACH,
                preview[2] + 2 * REACH, preview[3] + 2 * REACH)) {
            return false;
        }
        Crop current = edits.crop();
        Stroke.Point at = point(mouseX, mouseY, preview);
        cropHandle = current == null ? null : current.handleAt(
                (mouseX - preview[0]) / preview[2], (mouseY - preview[1]) / preview[3],
                (double) REACH / preview[2], (double) REACH / preview[3]);
        // A click in the slack margin that misses every handle is ignored. A click inside the
        // preview that misses every handle starts a new frame.
        if (cropHandle == null
                && !inside(mouseX, mouseY, preview[0], preview[1], preview[2], preview[3])) {
            return false;
        }
        cropStart = current;
        cropFrom = at;
        cropLive = current;
        // A handle grab shows the live frame at once, while a new frame waits for the first drag.
        cropDragging = cropHandle != null;
        return true;
    }

    /** Extends the crop frame or the stroke in progress; Shift keeps the crop's aspect. True when consumed. */
    boolean mouseDragged(double mouseX, double mouseY, boolean shift, int[] preview) {
        if (cropFrom != null) {
            Stroke.Point at = point(mouseX, mouseY, preview);
            // The source's aspect ratio is passed along for Shift; a 1920 by 1080 source gives
            // about 1.778.
            double aspect = (double) sourceWidth / sourceHeight;
            if (cropHandle == null) {
                cropLive = Crop.spanning(cropFrom, at, shift, aspect);
            } else if (cropHandle == Crop.Handle.MOVE) {
                // The offset is measured from the grab point and applied to the crop as it was at
                // grab time, so it does not build up across drag events.
                cropLive = cropStart.moved(at.x() - cropFrom.x(), at.y() - cropFrom.y());
            } else {
                cropLive = cropStart.resized(cropHandle, at, shift, aspect);
            }
            cropDragging = true;
            return true;
        }
        if (drawing == null) {
            return false;
        }
        Stroke.Point at = point(mouseX, mouseY, preview);
        // A pen stroke appends every new distinct point. Other tools keep exactly two points, the
        // start and the latest position.
        if (tool == Tool.PEN) {
            if (!at.equals(drawing.getLast())) {
                drawing.add(at);
            }
        } else if (drawing.size() == 1) {
            drawing.add(at);
        } else {
            drawing.set(1, at);
        }
        dirty = true;
        return true;
    }

    /** Ends the crop drag or commits the stroke; zero-size frames and redactions are dropped. */
    boolean mouseReleased() {
        if (cropFrom != null) {
            finishCrop();
            return true;
        }
        if (drawing == null) {
            return false;
        }
        // The stroke must be built before drawing is cleared, since current() reads it.
        Stroke stroke = current();
        drawing = null;
        // A frame or redaction whose start and end coincide covers nothing and is dropped. Arrows
        // and pen strokes are kept even when they are this short.
        boolean degenerate = (tool == Tool.FRAME || tool == Tool.REDACT)
                && stroke.points().getFirst().equals(stroke.points().getLast());
        if (!degenerate) {
            edits.draw(stroke);
        }
        // Called even for a dropped stroke, so the repaint removes the in-progress preview.
        changed();
        return true;
    }

    private void finishCrop() {
        Crop previous = edits.crop();
        // Without a drag, the committed crop is applied unchanged.
        Crop applied = cropDragging ? cropLive : previous;
        cropFrom = null;
        cropStart = null;
        cropHandle = null;
        cropLive = null;
        cropDragging = false;
        if (applied != null && applied.tooSmall(sourceWidth, sourceHeight)) {
            applied = previous; // too small a crop keeps the previous one
        }
        if (applied != null && applied.whole(sourceWidth, sourceHeight)) {
            applied = null; // a frame over the whole image clips nothing
        }
        edits.crop(applied);
        changed();
    }

    /**
     * A non-pen stroke with a single point gets that point twice, so it always has a start and an
     * end.
     */
    private Stroke current() {
        List<Stroke.Point> points = drawing;
        if (tool != Tool.PEN && points.size() == 1) {
            points = List.of(points.getFirst(), points.getFirst());
        }
        return new Stroke(tool, tool == Tool.REDACT ? COVER : colour,
                WIDTHS[widthIndex], points);
    }

    /**
     * Maps screen coordinates to fractions of the preview; with x at 100, a width of 200 and the
     * mouse at 150, this gives 0.25. This method does not clamp, so drags past the edge give
     * values outside 0 to 1.
     */
    private static Stroke.Point point(double mouseX, double mouseY, int[] preview) {
        return Stroke.Point.of((mouseX - preview[0]) / preview[2], (mouseY - preview[1]) / preview[3]);
    }

    /**
     * The test is half-open: the left and top edges are inside, the right and bottom edges are
     * not.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
    }

    /**
     * index % 3 selects the column, so indexes 0, 3 and so on share the left column; the width
     * slots use indexes 0 to 2.
     */
    private int swatchX(int index) {
        return dockX + PAD + (index % 3) * SWATCH_STEP;
    }

    /**
     * index / 3 selects the row: index 4 lands on the second row, 14 pixels below swatchY.
     */
    private int swatchRowY(int index) {
        return swatchY + (index / 3) * (SWATCH + GAP);
    }

    /** The pad's panel: a bevelled box behind its buttons. */
    void extractPanel(GuiGraphicsExtractor g) {
        if (!open) {
            return;
        }
        int x0 = dockX;
        int y0 = dockY;
        int x1 = dockX + DOCK_WIDTH;
        int y1 = dockY + dockHeight;
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, OUTLINE);
        g.fill(x0, y0, x1, y1, PANEL);
        g.fill(x0, y0, x1 - 1, y0 + 1, PANEL_LIGHT);
        g.fill(x0, y0, x0 + 1, y1 - 1, PANEL_LIGHT);
        g.fill(x0 + 1, y1 - 1, x1, y1, PANEL_SHADOW);
        g.fill(x1 - 1, y0 + 1, x1, y1, PANEL_SHADOW);
        divider(g, undo.getY() - GAP - 1);
        divider(g, swatchY - GAP - 1);
        divider(g, thicknessY - GAP - 1);
    }

    /**
     * Draws a 2-pixel groove, with the shadow line above the light one, inset by PAD on each side.
     */
    private void divider(GuiGraphicsExtractor g, int y) {
        g.fill(dockX + PAD, y, dockX + DOCK_WIDTH - PAD, y + 1, PANEL_SHADOW);
        g.fill(dockX + PAD, y + 1, dockX + DOCK_WIDTH - PAD, y + 2, PANEL_LIGHT);
    }

    /** Everything on top of the widgets: icons, selection frames, swatches and widths. */
    void extractDecorations(GuiGraphicsExtractor g) {
        if (!open) {
            return;
        }
        for (Map.Entry<Tool, Button> entry : toolButtons.entrySet()) {
            Button button = entry.getValue();
            icon(g, ICONS.get(entry.getKey()), button.getX() + 5, button.getY() + 5, true);
            // No tool is framed while cropping, because the crop button carries the selection
            // then.
            if (!cropping && entry.getKey() == tool) {
                frame(g, button.getX(), button.getY(), BUTTON, BUTTON, SELECTED);
            }
        }
        icon(g, CROP_ICON, cropButton.getX() + 5, cropButton.getY() + 5, true);
        if (cropping) {
            frame(g, cropButton.getX(), cropButton.getY(), BUTTON, BUTTON, SELECTED);
        }
        icon(g, UNDO_ICON, undo.getX() + 5, undo.getY() + 5, undo.active);
        icon(g, REDO_ICON, redo.getX() + 5, redo.getY() + 5, redo.active);
        icon(g, CLEAR_ICON, clear.getX() + 5, clear.getY() + 5, clear.active);

        for (int i = 0; i < PALETTE.length; i++) {
            int x = swatchX(i);
            int y = swatchRowY(i);
            g.fill(x, y, x + SWATCH, y + SWATCH, OUTLINE);
            // Forced fully opaque, so the swatch shows the pure colour.
            g.fill(x + 1, y + 1, x + SWATCH - 1, y + SWATCH - 1, ARGB.opaque(PALETTE[i]));
            // Selection is matched by colour value, which is why each palette entry appears once.
            if (PALETTE[i] == colour) {
                frame(g, x - 1, y - 1, SWATCH + 2, SWATCH + 2, SELECTED);
            }
        }
        for (int i = 0; i < WIDTHS.length; i++) {
            int x = swatchX(i);
            g.fill(x, thicknessY, x + SWATCH, thicknessY + SWATCH, SLOT);
            // The bar is 1 to 3 pixels tall by index, drawn in the current colour and centred
            // vertically: the widest has (12 - 3) / 2 = 4 rows above it.
            int bar = i + 1;
            int by = thicknessY + (SWATCH - bar) / 2;
            g.fill(x + 2, by, x + SWATCH - 2, by + bar, ARGB.opaque(colour));
            if (i == widthIndex) {
                frame(g, x - 1, thicknessY - 1, SWATCH + 2, SWATCH + 2, OUTLINE);
            }
        }
    }

    /**
     * Fills one screen pixel per '#', lit or greyed by the active flag.
     */
    private static void icon(GuiGraphicsExtractor g, String[] rows, int x, int y, boolean active) {
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length(); col++) {
                if (rows[row].charAt(col) == '#') {
                    if (active) {
                        g.fill(x + col, y + row, x + col + 1, y + row + 1, ICON);
                    } else {
                        g.fill(x + col, y + row, x + col + 1, y + row + 1, ICON_OFF);
                    }
                }
            }
        }
    }

    /**
     * Draws a 1-pixel border just inside the w by h box.
     */
    private static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        g.fill(x, y, x + w, y + 1, ARGB.opaque(argb));
        g.fill(x, y + h - 1, x + w, y + h, ARGB.opaque(argb));
        g.fill(x, y, x + 1, y + h, ARGB.opaque(argb));
        g.fill(x + w - 1, y, x + w, y + h, ARGB.opaque(argb));
    }

    /** Paints the committed marks, plus the stroke in progress, over the image. */
    void extractOverlay(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Skips the texture entirely when there is nothing to show; an existing texture is kept
        // for later.
        if (edits.strokes().isEmpty() && drawing == null) {
            return;
        }
        // The texture matches real window pixels so the marks stay sharp. A 200 by 100 preview at
        // gui scale 3 needs 600 by 300.
        int scale = Math.max(1, minecraft.getWindow().getGuiScale());
        int pixelWidth = w * scale;
        int pixelHeight = h * scale;
        if (overlay == null || overlayWidth != pixelWidth || overlayHeight != pixelHeight) {
            release();
            overlay = new DynamicTexture(() -> "Ala Screen marks", pixelWidth, pixelHeight, true);
            minecraft.getTextureManager().register(overlayId, overlay);
            overlayWidth = pixelWidth;
            overlayHeight = pixelHeight;
            dirty = true;
        }
        if (dirty) {
            NativeImage pixels = overlay.getPixels();
            // Cleared to fully transparent, after which every committed stroke and the live stroke
            // are painted again.
            pixels.fillRect(0, 0, pixelWidth, pixelHeight, 0);
            ImageCanvas canvas = new ImageCanvas(pixels);
            Rasterizer.paint(canvas, edits.strokes());
            if (drawing != null) {
                Rasterizer.paint(canvas, current());
            }
            overlay.upload();
            dirty = false;
        }
        // The whole texture, with UVs from 0 to 1, is stretched over the preview's gui rectangle.
        g.blit(overlayId, x, y, x + w, y + h, 0.0F, 1.0F, 0.0F, 1.0F);
    }

    /** The crop frame: shade outside the area that will be kept, a frame around it. */
    void extractCrop(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        Crop crop = visibleCrop();
        if (crop == null) {
            return;
        }
        // area is used as the kept rectangle's offset and size within the w by h preview.
        int[] area = crop.pixels(w, h);
        int keepX = x + area[0];
        int keepY = y + area[1];
        int keepR = keepX + area[2];
        int keepB = keepY + area[3];
        // Four shade strips (above, below, left and right of the kept area) leave the kept area
        // unshaded.
        g.fill(x, y, x + w, keepY, CROP_SHADE);
        g.fill(x, keepB, x + w, y + h, CROP_SHADE);
        g.fill(x, keepY, keepX, keepB, CROP_SHADE);
        g.fill(keepR, keepY, x + w, keepB, CROP_SHADE);
        frame(g, keepX - 1, keepY - 1, keepR - keepX + 2, keepB - keepY + 2, CROP_EDGE);
        if (!open || !cropping) {
            return;
        }
        // The crop tool is armed: draw the eight grab handles.
        int midX = (keepX + keepR) / 2;
        int midY = (keepY + keepB) / 2;
        int[][] grips = {
                {keepX, keepY}, {midX, keepY}, {keepR, keepY},
                {keepR, midY}, {keepR, keepB}, {midX, keepB},
                {keepX, keepB}, {keepX, midY}};
        for (int[] grip : grips) {
            int gx = grip[0] - HANDLE / 2;
            int gy = grip[1] - HANDLE / 2;
            g.fill(gx - 1, gy - 1, gx + HANDLE + 1, gy + HANDLE + 1, OUTLINE);
            g.fill(gx, gy, gx + HANDLE, gy + HANDLE, CROP_EDGE);
        }
    }

    /**
     * Unregisters the texture and forgets it, so the next overlay extract builds a fresh one.
     */
    void release() {
        if (overlay != null) {
            minecraft.getTextureManager().release(overlayId);
            overlay = null;
        }
    }
}
