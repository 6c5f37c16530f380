package day.alacraft.alascreen.mc;

import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Input checks shared by the screens.
 */
public final class InputCompat {

    private InputCompat() {
    }

    /** Whether the event asks for an undo (Ctrl with the undo key). */
    public static boolean isUndo(KeyEvent event) {
        return event.hasControlDown()
                && event.shortcutKey() == GLFW.GLFW_KEY_Z;
    }
}
