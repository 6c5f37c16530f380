// Stand-in for the game font: a fixed 6-pixel advance and 9-pixel lines; drawn with an AWT font.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {

    public static final int ADVANCE = 6;

    public final int lineHeight = 9;

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(String text) {
        return text.length() * ADVANCE;
    }

    /** The text broken into lines at spaces, each at most {@code maxWidth} wide where a word allows. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            if (!line.isEmpty() && width(line + " " + word) > maxWidth) {
                lines.add(new FormattedCharSequence(line.toString()));
                line.setLength(0);
            }
            line.append(line.isEmpty() ? "" : " ").append(word);
        }
        lines.add(new FormattedCharSequence(line.toString()));
        return lines;
    }
}
