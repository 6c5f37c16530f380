// Stand-in: what a chat component holds before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {

    String text();

    record Literal(String text) implements ComponentContents {
    }
}
