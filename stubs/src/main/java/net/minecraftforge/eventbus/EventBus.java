// Stand-in for Forge 47: the event bus implementation, written from the mod's calls.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * One bus: listeners ordered by priority, then by registration order. Canceled events skip
 * listeners that did not ask for canceled events.
 */
public class EventBus implements IEventBus {
    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private long sequence;

    public EventBus() {
        this("bus");
    }

    public EventBus(String name) {
        this.name = name;
    }

    private final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        final Class<?> eventType; // null: learned from the consumer on dispatch
        final Consumer<Event> action;
        final Object owner;
        final long order;
        final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> eventType, Consumer<Event> action,
                Object owner) {
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.eventType = eventType;
            this.action = action;
            this.owner = owner;
            synchronized (EventBus.this) {
                this.order = sequence++;
            }
        }
    }

    private void add(Listener listener) {
        synchronized (this) {
            int index = 0;
            while (index < listeners.size()) {
                Listener other = listeners.get(index);
                if (other.priority.ordinal() > listener.priority.ordinal()) {
                    break;
                }
                index++;
            }
            listeners.add(index, listener);
        }
    }

    /** Registering the same class or object (or adding the same consumer) again adds nothing. */
    @Override
    public void register(Object target) {
        if (listeners.stream().anyMatch(listener -> listener.owner == target)) {
            return;
        }
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        List<Method> found = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            // Forge scans only public methods (getMethods), so it ignores a non-public
            // @SubscribeEvent method; this stub also registers private and package-private ones.
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class)) {
                    continue;
                }
                if (Modifier.isStatic(method.getModifiers()) != isClass) {
                    continue;
                }
                boolean overridden = found.stream().anyMatch(m -> m.getName().equals(method.getName())
                        && java.util.Arrays.equals(m.getParameterTypes(), method.getParameterTypes()));
                if (!overridden) {
                    found.add(method);
                }
            }
        }
        for (Method method : found) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent annotation, but takes "
                        + params.length + " arguments; it must take exactly one argument, a subtype of Event");
            }
            method.setAccessible(true);
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            Object receiver = isClass ? null : target;
            add(new Listener(annotation.priority(), annotation.receiveCanceled(), params[0], event -> {
                try {
                    method.invoke(receiver, event);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException runtime) {
                        throw runtime;
                    }
                    if (cause instanceof Error error) {
                        throw error;
                    }
                    // Forge's generated handlers let a listener's checked exception through
                    // unwrapped; here it reaches the caller of post wrapped in a RuntimeException.
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }, target));
        }
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(listener -> listener.owner == target);
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        if (listeners.stream().noneMatch(listener -> listener.owner == consumer)) {
            // Forge works out the consumer's event type when the listener is added and refuses one
            // it cannot resolve; this stub stores no type and learns at dispatch, for each event
            // class, whether the consumer takes it.
            add(new Listener(priority, false, null, (Consumer<Event>) consumer, consumer));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer) {
        if (listeners.stream().noneMatch(listener -> listener.owner == consumer)) {
            add(new Listener(priority, receiveCanceled, eventType, (Consumer<Event>) consumer, consumer));
        }
    }

    @Override
    public boolean post(Event event) {
        // When a listener throws, Forge's bus first logs the event and its listeners through its
        // exception handler and then rethrows; here the throwable simply leaves post.
        for (Listener listener : listeners) {
            if (event.isCanceled() && !listener.receiveCanceled) {
                continue;
            }
            if (listener.eventType != null) {
                if (listener.eventType.isInstance(event)) {
                    listener.action.accept(event);
                }
            } else {
                dispatchUntyped(listener, event);
            }
        }
        return event.isCanceled();
    }

    /**
     * A plain Consumer keeps its parameter type only in its lambda body, which starts with a cast.
     * A ClassCastException thrown by that cast (no frame of the listener's own code above this
     * method) means the listener does not take this event class; that answer is kept.
     */
    private void dispatchUntyped(Listener listener, Event event) {
        Boolean accepts = listener.accepts.get(event.getClass());
        if (Boolean.FALSE.equals(accepts)) {
            return;
        }
        try {
            listener.action.accept(event);
            listener.accepts.putIfAbsent(event.getClass(), Boolean.TRUE);
        } catch (ClassCastException e) {
            if (accepts == null && thrownByBridgeCast(e, listener.action)) {
                listener.accepts.put(event.getClass(), Boolean.FALSE);
                return;
            }
            throw e;
        }
    }

    private static boolean thrownByBridgeCast(ClassCastException e, Object consumer) {
        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length == 0) {
            return false;
        }
        StackTraceElement top = trace[0];
        String consumerClass = consumer.getClass().getName();
        if (top.getClassName().equals(EventBus.class.getName()) && top.getMethodName().equals("dispatchUntyped")) {
            return true; // the lambda's hidden frame is left out of the trace
        }
        // With hidden frames shown, the cast sits in the consumer's own accept method.
        return top.getMethodName().equals("accept") && (top.getClassName().equals(consumerClass)
                || consumerClass.startsWith(top.getClassName() + "/"));
    }

    @Override
    public String toString() {
        return "EventBus[" + name + ", " + listeners.size() + " listeners]";
    }
}
