// Stand-in for Forge's per-event bus: listeners called in order on post.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus<E> {

    private final List<Consumer<E>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<E> listener) {
        listeners.add(listener);
    }

    public void post(E event) {
        listeners.forEach(listener -> listener.accept(event));
    }
}
