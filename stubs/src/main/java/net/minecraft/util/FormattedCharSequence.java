// Stand-in for a laid-out line of text.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
