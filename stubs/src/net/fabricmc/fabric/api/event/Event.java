// Stand-in for Fabric API's Event: only what this mod and the host stand-in use.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners in the order they registered; the host calls each of them when the event fires. */
public class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /**
     * Fabric's Event exposes invoker() instead and offers no public listener list.
     */
    public List<T> listeners() {
        return listeners;
    }
}
