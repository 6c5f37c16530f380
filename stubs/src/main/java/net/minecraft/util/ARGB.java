// Stand-in for the game's colour helpers.
package net.minecraft.util;

public final class ARGB {

    private ARGB() {
    }

    public static int opaque(int argb) {
        return argb | 0xFF000000;
    }
}
