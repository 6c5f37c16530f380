// Stand-in for a mouse button event in GUI coordinates (buttons: 0 left, 1 right).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) {

    public boolean hasShiftDown() {
        return (modifiers & KeyEvent.SHIFT) != 0;
    }
}
