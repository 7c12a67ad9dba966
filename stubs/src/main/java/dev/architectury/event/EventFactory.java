// Stand-in for Architectury's EventFactory: makes events whose listeners return an EventResult.
package dev.architectury.event;

public final class EventFactory {
    private EventFactory() {}

    /** Called with no arguments; the empty array tells the listener type, e.g. {@code Event<Foo> E = createEventResult();}. */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T> Event<T> createEventResult(T... typeGetter) {
        if (typeGetter.length != 0) throw new IllegalArgumentException("Pass no arguments");
        return new Event<>((Class<T>) typeGetter.getClass().getComponentType());
    }
}
