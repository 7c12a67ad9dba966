// Stand-in for Architectury's EventResult: pass, or interrupt the remaining listeners with true, false or no value.
package dev.architectury.event;

public final class EventResult {
    private static final EventResult PASS = new EventResult(false, null);
    private static final EventResult FALSE = new EventResult(true, Boolean.FALSE);
    private final boolean interrupt;
    private final Boolean value;

    private EventResult(boolean interrupt, Boolean value) {
        this.interrupt = interrupt;
        this.value = value;
    }

    public static EventResult pass() { return PASS; }
    public static EventResult interruptFalse() { return FALSE; }

    public boolean interruptsFurtherEvaluation() { return interrupt; }
    /** True for interruptFalse(): the host treats it as "cancelled". */
    public boolean isFalse() { return Boolean.FALSE.equals(value); }

    @Override public String toString() { return interrupt ? "EventResult[interrupt " + value + "]" : "EventResult[pass]"; }
}
