// Stand-in for Fabric API's Event: keeps its listeners in order and calls each of them.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Calls every listener, in registration order. */
    public void fire(Consumer<T> call) {
        listeners.forEach(call);
    }
}
