package day.alacraft.alascreen.mc;

import java.net.URI;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/** The pieces Ala Screen's chat lines are built from. */
public final class ChatFormat {

    private ChatFormat() {
    }

    /** A message behind the mod's prefix; more can be appended. */
    public static MutableComponent info(String key, Object... args) {
        return prefixed(Component.translatable(key, args).withStyle(ChatFormatting.WHITE));
    }

    /** A failure behind the mod's prefix, in red; more can be appended. */
    public static MutableComponent error(String key, Object... args) {
        return prefixed(Component.translatable(key, args).withStyle(ChatFormatting.RED));
    }

    private static MutableComponent prefixed(Component message) {
        return Component.empty()
                .append(Component.literal("[Ala Screen] ").withStyle(ChatFormatting.GOLD))
                .append(message);
    }

    public static Component space() {
        return Component.literal(" ");
    }

    /** A button that runs a client command (given without its slash). */
    public static MutableComponent button(String labelKey, String hoverKey, String command) {
        return clickable(labelKey, hoverKey, ChatFormatting.GREEN, new ClickEvent.RunCommand("/" + command));
    }

    /** A button that opens a link. */
    public static MutableComponent urlButton(String labelKey, String hoverKey, String url) {
        return clickable(labelKey, hoverKey, ChatFormatting.AQUA, new ClickEvent.OpenUrl(URI.create(url)));
    }

    /** A button that puts {@code text} on the clipboard. */
    public static MutableComponent copyButton(String labelKey, String hoverKey, String text) {
        return clickable(labelKey, hoverKey, ChatFormatting.YELLOW, new ClickEvent.CopyToClipboard(text));
    }

    private static MutableComponent clickable(String labelKey, String hoverKey, ChatFormatting colour, ClickEvent click) {
        return Component.literal("[").append(Component.translatable(labelKey)).append(Component.literal("]"))
                .withStyle(style -> style.withColor(colour)
                        .withClickEvent(click)
                        .withHoverEvent(new HoverEvent.ShowText(Component.translatable(hoverKey))));
    }

    /** Plain text set off from the description beside it. */
    public static MutableComponent detail(String text) {
        return Component.literal(text).withStyle(ChatFormatting.YELLOW);
    }

    /** A byte count for people: 512 B, 1.5 KB, 2.3 MB. */
    public static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double kilobytes = bytes / 1024.0;
        return kilobytes < 1024
                ? String.format(Locale.ROOT, "%.1f KB", kilobytes)
                : String.format(Locale.ROOT, "%.1f MB", kilobytes / 1024.0);
    }
}
