/*
 * Keeps one pending action per (owner, kind) key and runs the due ones in order of deadline.
 * Scheduling a key replaces its earlier action. The active and byOwner indexes let single keys and
 * whole owners be cancelled without scanning the queue. run executes at most budget actions whose
 * deadline is at or before now.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class DueScheduler {
    public record Key(UUID owner, String kind) {
    }

    private record Work(Key key, long due, long sequence, Runnable action) {
    }

    /**
     * The sequence breaks ties. Without it, two works with the same deadline would compare equal
     * and the TreeSet would drop one; with it, they run in the order they were scheduled.
     */
    private final TreeSet<Work> due = new TreeSet<>(Comparator.comparingLong(Work::due)
            .thenComparingLong(Work::sequence));
    private final Map<Key, Work> active = new HashMap<>();
    private final Map<UUID, Set<Key>> byOwner = new HashMap<>();
    private long sequence;

    public void schedule(Key key, long deadline, Runnable action) {
        cancel(key);
        Work work = new Work(key, deadline, sequence++, action);
        active.put(key, work);
        due.add(work);
        byOwner.computeIfAbsent(key.owner(), id -> new HashSet<>()).add(key);
    }

    public void cancel(Key key) {
        Work old = active.remove(key);
        if (old != null) due.remove(old);
        Set<Key> keys = byOwner.get(key.owner());
        if (keys != null) {
            keys.remove(key);
            if (keys.isEmpty()) byOwner.remove(key.owner());
        }
    }

    public void cancelOwner(UUID owner) {
        Set<Key> keys = byOwner.get(owner);
        if (keys == null) return;
        // The set is copied because cancel removes from it and may drop it from byOwner.
        for (Key key : Set.copyOf(keys)) cancel(key);
    }

    public void run(long now, int budget) {
        for (int count = 0; count < budget && !due.isEmpty() && due.first().due() <= now; count++) {
            Work work = due.first();
            // The work is removed before it runs, so the action can schedule its own key again
            // without that new entry being cancelled.
            cancel(work.key());
            work.action().run();
        }
    }

    public int size() { return active.size(); }
    public boolean hasOwner(UUID owner) { return byOwner.containsKey(owner); }

    public void clear() {
        active.clear();
        due.clear();
        byOwner.clear();
    }
}
