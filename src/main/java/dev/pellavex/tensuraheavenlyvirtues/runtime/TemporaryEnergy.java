/*
 * Holds a pool of energy made of amounts that each expire at a given time. The buckets stay sorted
 * by expiry, so expire drops stale ones from the front and consume spends the soonest-expiring
 * energy first. Every public read or write takes the current time.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TemporaryEnergy {
    /**
     * Caps the number of distinct expiry buckets; at the cap, add stops creating new ones.
     */
    private static final int MAX_BUCKETS = 64;

    private static final class Bucket {
        private double amount;
        private final long expiry;

        private Bucket(double amount, long expiry) {
            this.amount = amount;
            this.expiry = expiry;
        }
    }

    private final Deque<Bucket> buckets = new ArrayDeque<>();

    /**
     * Sorting lets this stop at the first live bucket; a bucket whose expiry equals now is already
     * gone.
     */
    private void expire(long now) {
        while (!buckets.isEmpty() && buckets.peekFirst().expiry <= now) {
            buckets.removeFirst();
        }
    }

    public double available(long now) {
        expire(now);
        var total = 0.0;
        for (var bucket : buckets) {
            total += bucket.amount;
        }
        return total;
    }

    /**
     * Ignores non-finite, non-positive or already expired amounts, and clamps the rest so the
     * total never exceeds maximum: with a maximum of 100 and 80 available, adding 30 stores 20 and
     * returns 20.
     */
    public double add(double amount, double maximum, long expiry, long now) {
        if (!Double.isFinite(amount) || amount <= 0 || expiry <= now) {
            return 0;
        }
        amount = Math.min(amount, Math.max(0, maximum - available(now)));
        if (amount <= 0) {
            return 0;
        }
        // Merge into the newest bucket on equal expiry; once full, fold into the oldest bucket.
        if (!buckets.isEmpty() && buckets.peekLast().expiry == expiry) {
            buckets.peekLast().amount += amount;
        } else if (buckets.size() >= MAX_BUCKETS) {
            // The added amount then expires with the oldest bucket, which can be sooner than
            // requested.
            buckets.peekFirst().amount += amount;
        } else {
            // Buckets that expire later are set back behind the new one, so expiry order holds.
            var later = new ArrayDeque<Bucket>();
            while (!buckets.isEmpty() && buckets.peekLast().expiry > expiry) {
                later.addFirst(buckets.removeLast());
            }
            buckets.addLast(new Bucket(amount, expiry));
            buckets.addAll(later);
        }
        return amount;
    }

    /**
     * Spends from the soonest expiry onward and returns what was taken, which is less than asked
     * when the pool runs short; buckets at or below 1e-9 are removed, so rounding leftovers do not
     * linger.
     */
    public double consume(double amount, long now) {
        expire(now);
        var consumed = 0.0;
        while (amount > 0 && !buckets.isEmpty()) {
            var bucket = buckets.peekFirst();
            var removed = Math.min(amount, bucket.amount);
            bucket.amount -= removed;
            amount -= removed;
            consumed += removed;
            if (bucket.amount <= 1.0E-9) {
                buckets.removeFirst();
            }
        }
        return consumed;
    }

    public void clear() {
        buckets.clear();
    }
}
