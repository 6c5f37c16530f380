// Stand-in for the game's keyboard handler: keeps what was put on the game's clipboard.
package net.minecraft.client;

public class KeyboardHandler {

    private volatile String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
    }

    public String getClipboard() {
        return clipboard;
    }
}
