// Stand-in for Minecraft's ChunkTrackingView: the chunks a player watches.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public interface ChunkTrackingView {
    boolean contains(ChunkPos pos);
}
