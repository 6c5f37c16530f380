// Stand-in for the chat box: keeps each message and prints it as a line, with its click actions.
package net.minecraft.client.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public class ChatComponent {

    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public void addClientSystemMessage(Component message) {
        // Every message is kept and printed to standard output, while the game's chat shows it on
        // screen and keeps only a limited history.
        messages.add(message);
        System.out.println("[CHAT] " + describe(message));
    }

    public List<Component> messages() {
        return messages;
    }

    /** The text, then " | label -> action value" for each clickable part. */
    public static String describe(Component message) {
        StringBuilder line = new StringBuilder(message.getString());
        appendActions(message, line);
        return line.toString();
    }

    private static void appendActions(Component part, StringBuilder line) {
        ClickEvent click = part.getStyle().getClickEvent();
        if (click != null) {
            line.append(" | ").append(part.getString().strip()).append(" -> ").append(switch (click) {
                case ClickEvent.OpenUrl open -> "open_url " + open.uri();
                case ClickEvent.OpenFile file -> "open_file " + file.file();
                case ClickEvent.RunCommand run -> "run_command " + run.command();
                case ClickEvent.CopyToClipboard copy -> "copy_to_clipboard " + copy.value();
                default -> click.toString();
            });
        }
        part.getSiblings().forEach(sibling -> appendActions(sibling, line));
    }
}
