// Stand-in for the game's render pipeline names.
package net.minecraft.client.renderer;

public final class RenderPipelines {

    public static final Object GUI_TEXTURED = "gui_textured";

    private RenderPipelines() {
    }
}
