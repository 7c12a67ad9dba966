// Stand-in for Architectury's Event: listeners called in registration order through an invoker of the listener type.
package dev.architectury.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    Event(Class<T> type) {
        // The invoker returns the first result that interrupts further evaluation, else pass().
        this.invoker = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "Event invoker of " + type.getName();
                };
            }
            for (T listener : listeners) {
                Object result;
                try {
                    result = method.invoke(listener, args);
                } catch (InvocationTargetException thrown) {
                    throw thrown.getCause();
                }
                if (result instanceof EventResult event && event.interruptsFurtherEvaluation()) return event;
            }
            return EventResult.pass();
        }));
    }

    /**
     * Architectury's Event also has unregister, isRegistered and clearListeners; this stub offers
     * register only.
     */
    public void register(T listener) { listeners.add(listener); }
    public T invoker() { return invoker; }
}
