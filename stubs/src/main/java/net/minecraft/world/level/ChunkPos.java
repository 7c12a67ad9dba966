// Stand-in for Minecraft's ChunkPos: a 16x16 column, packed into a long as x in the low and z in the high half.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public ChunkPos(long packed) { this((int) packed, (int) (packed >>> 32)); }

    public static long asLong(int x, int z) { return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32; }
    public long toLong() { return asLong(x, z); }
}
