// Stand-in for Minecraft's RandomSource.
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random;

    protected RandomSource(long seed) { random = new Random(seed); }

    /**
     * Seeds from System.nanoTime, not vanilla's unique-seed generator.
     */
    public static RandomSource create() { return new RandomSource(System.nanoTime()); }

    public double nextDouble() { return random.nextDouble(); }
    public long nextLong() { return random.nextLong(); }
    public void setSeed(long seed) { random.setSeed(seed); }
}
