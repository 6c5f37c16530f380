// Stand-in for the game's chat colours.
package net.minecraft;

public enum ChatFormatting { GRAY, DARK_GRAY, WHITE, RED, GREEN, AQUA, YELLOW, GOLD, UNDERLINE }
