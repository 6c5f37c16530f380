// Stand-in for a key binding: counts presses of its key until they are consumed.
package net.minecraft.client;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }

    private final int key;
    private final AtomicInteger clicks = new AtomicInteger();

    public KeyMapping(String name, int key, Category category) {
        this.key = key;
    }

    public boolean consumeClick() {
        return clicks.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
    }

    public boolean isUnbound() {
        return key == -1;
    }

    public Component getTranslatedKeyMessage() {
        return Component.literal("key " + key);
    }

    /** A press of {@code code}: counted when it is this mapping's key. */
    public void press(int code) {
        if (code == key) {
            clicks.incrementAndGet();
        }
    }
}
