// Stand-in for Forge's IEventBus: listeners by event type, and posting.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/**
 * Only the plain addListener form; Forge's also takes priority and receive-canceled options.
 */
public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    /** Hands the event to every listener of its type, in the order they were added; true when canceled. */
    boolean post(Event event);
}
