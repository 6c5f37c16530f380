// Stand-in for a key press: the raw key code and the modifier bits (1 shift, 2 control).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {

    public static final int SHIFT = 1;
    public static final int CONTROL = 2;

    public boolean hasControlDown() {
        return (modifiers & CONTROL) != 0;
    }

    public boolean hasShiftDown() {
        return (modifiers & SHIFT) != 0;
    }

    public int shortcutKey() {
        return key;
    }
}
