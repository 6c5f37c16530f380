// Stand-in for what clicking a chat component does.
package net.minecraft.network.chat;

import java.io.File;
import java.net.URI;

public interface ClickEvent {

    record OpenUrl(URI uri) implements ClickEvent {
    }

    record OpenFile(File file) implements ClickEvent {
    }

    record RunCommand(String command) implements ClickEvent {
    }

    record CopyToClipboard(String value) implements ClickEvent {
    }
}
