/*
 * Wraps a chat-message consumer so that screenshot-saved messages gain a share button which runs
 * an upload command for the saved file. withShareAction filters by translation key, then findFile
 * pulls the file out of the message's open-file click event, and uploadCommand builds the quoted
 * command. A static listener, replaced through whenSaved, is told about each file found this way.
 * Any runtime error while decorating leaves the message unchanged.
 */
package day.alacraft.alascreen.mc;

import day.alacraft.alascreen.AlaScreen;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Notices screenshot messages and adds the click-to-upload button to them.
 */
public final class ScreenshotHook {

    private static final String SUCCESS_KEY = "screenshot.success";
    /**
     * Starts as a no-op so accept is safe to call before whenSaved.
     */
    private static Consumer<File> savedListener = file -> {};

    private ScreenshotHook() {
    }

    public static void whenSaved(Consumer<File> listener) {
        // Passing null resets the listener to the no-op.
        savedListener = listener == null ? file -> {} : listener;
    }

    /** Wraps {@code original} so screenshot messages pass through it decorated. */
    public static Consumer<Component> decorate(Consumer<Component> original) {
        return message -> original.accept(withShareAction(message));
    }

    private static Component withShareAction(Component message) {
        try {
            // Messages of any other kind or key pass through untouched.
            if (!(message.getContents() instanceof TranslatableContents translatable)
                    || !SUCCESS_KEY.equals(translatable.getKey())) {
                return message;
            }

            File file = findFile(message);
            // With no file or a blank name there is nothing to upload, so no button is added.
            if (file == null || file.getName().isBlank()) {
                return message;
            }

            // The listener runs before the decorated message reaches the original consumer.
            savedListener.accept(file);
            return Component.empty()
                    .append(message)
                    .append(ChatFormat.space())
                    .append(ChatFormat.button(
                            "alascreen.button.share",
                            "alascreen.button.share.hover",
                            uploadCommand(file.getName())));
        } catch (RuntimeException e) {
            AlaScreen.LOGGER.debug("Could not decorate the screenshot message ({}).", e.getMessage());
            return message;
        }
    }

    /** Finds the file the message's open-file click event points to, searching breadth-first. */
    private static File findFile(Component message) {
        // Breadth-first over siblings and component arguments of translatable contents; the first
        // open-file click event found wins.
        Deque<Component> pending = new ArrayDeque<>();
        pending.add(message);

        while (!pending.isEmpty()) {
            Component current = pending.removeFirst();
            if (current.getStyle() != null
                    && current.getStyle().getClickEvent() instanceof ClickEvent.OpenFile openFile) {
                return openFile.file();
            }
            pending.addAll(current.getSiblings());

            if (current.getContents() instanceof TranslatableContents translatable) {
                for (Object argument : translatable.getArgs()) {
                    if (argument instanceof Component nested) {
                        pending.add(nested);
                    }
                }
            }
        }
        return null;
    }

    static String uploadCommand(String fileName) {
        // Backslashes are doubled before quotes are escaped, so the escaping backslashes are not
        // doubled again; a"b becomes alascreen upload "a\"b".
        String escaped = fileName.replace("\\", "\\\\").replace("\"", "\\\"");
        return "alascreen upload \"" + escaped + "\"";
    }
}
