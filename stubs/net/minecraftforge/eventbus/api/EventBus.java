// Stand-in for Forge's event bus implementation: a listener takes the events its parameter type accepts.
package net.minecraftforge.eventbus.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** A listener and the event classes its parameter type turned out not to accept. */
    private record Listener(Consumer<Event> consumer, Set<Class<?>> refused) {}

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener((Consumer<Event>) listener, java.util.Collections.synchronizedSet(new HashSet<>())));
    }

    /**
     * A method reference's parameter type is not visible at runtime, so the event is offered to each
     * listener: the cast of a listener of another type fails at this call site (the lambda's own frame
     * is hidden), while a ClassCastException from inside a listener is rethrown.
     */
    @Override
    public boolean post(Event event) {
        // Every later listener still gets an event after one cancels it, in adding order; Forge
        // orders listeners by priority and skips those that do not receive canceled events.
        for (Listener l : new ArrayList<>(listeners)) {
            if (l.refused().contains(event.getClass())) continue;
            try {
                l.consumer().accept(event);
            } catch (ClassCastException e) {
                StackTraceElement top = e.getStackTrace().length == 0 ? null : e.getStackTrace()[0];
                if (top == null || !top.getClassName().equals(EventBus.class.getName())) throw e;
                l.refused().add(event.getClass());
            }
        }
        return event.isCanceled();
    }
}
