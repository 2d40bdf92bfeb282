// Stand-in for Forge's MinecraftForge: the main event bus.
package net.minecraftforge.common;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = new Bus();

    private MinecraftForge() {}

    private static final class Bus implements IEventBus {
        private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();

        @Override
        public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled,
                                                  Class<T> eventType, Consumer<T> consumer) {
            // The receiveCancelled flag is ignored; Forge uses it to decide whether a cancelled
            // event still reaches this listener.
            listeners.add(new Listener<>(priority, eventType, consumer));
            listeners.sort(Comparator.comparing(Listener::priority));
        }

        @Override
        public void post(Event event) {
            for (Listener<?> listener : listeners) listener.accept(event);
        }
    }

    private record Listener<T extends Event>(EventPriority priority, Class<T> eventType, Consumer<T> consumer) {
        void accept(Event event) {
            if (eventType.isInstance(event)) consumer.accept(eventType.cast(event));
        }
    }
}
