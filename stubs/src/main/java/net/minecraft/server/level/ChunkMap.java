// Stand-in for Minecraft's ChunkMap: which chunks each player watches and which entities each player tracks,
// posting NeoForge's ChunkWatchEvent and PlayerEvent.Start/StopTracking as they change.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

public class ChunkMap {
    /**
     * Fixed at 4 chunks; Minecraft takes the view distance from the server settings.
     */
    public static final int VIEW_DISTANCE = 4;
    /**
     * One horizontal range for every entity; Minecraft's tracking range depends on the entity
     * type.
     */
    public static final double TRACKING_RANGE = 64.0;
    private final ServerLevel level;
    private final Map<ServerPlayer, Set<Long>> watched = new HashMap<>();
    private final Map<ServerPlayer, Set<Entity>> tracked = new HashMap<>();

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /**
     * boundaryOnly is ignored and every watching player is returned; when it is true Minecraft
     * returns only players at the edge of their view.
     */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> players = new ArrayList<>();
        watched.forEach((player, chunks) -> {
            if (chunks.contains(pos.toLong())) players.add(player);
        });
        return players;
    }

    public List<ServerPlayer> getPlayersWatching(Entity entity) {
        List<ServerPlayer> players = new ArrayList<>();
        tracked.forEach((player, entities) -> {
            if (entities.contains(entity)) players.add(player);
        });
        return players;
    }

    boolean watches(ServerPlayer player, ChunkPos pos) {
        return watched.getOrDefault(player, Set.of()).contains(pos.toLong());
    }

    /** Brings every player's watched chunks and tracked entities up to date with where they stand. */
    public void tick() {
        Set<ServerPlayer> players = new HashSet<>(watched.keySet());
        for (Entity entity : level.getAllEntities()) if (entity instanceof ServerPlayer player) players.add(player);
        for (ServerPlayer player : players) {
            boolean present = player.level() == level && !player.isRemoved();
            Set<Long> chunks = new HashSet<>();
            Set<Entity> entities = new HashSet<>();
            if (present) {
                int cx = (int) Math.floor(player.getX()) >> 4, cz = (int) Math.floor(player.getZ()) >> 4;
                // Watches a square of chunks; Minecraft's view area is round.
                for (int x = cx - VIEW_DISTANCE; x <= cx + VIEW_DISTANCE; x++) {
                    for (int z = cz - VIEW_DISTANCE; z <= cz + VIEW_DISTANCE; z++) chunks.add(ChunkPos.asLong(x, z));
                }
                for (Entity entity : level.getAllEntities()) {
                    if (entity != player && !entity.isRemoved() && entity.position().subtract(player.position()).horizontalDistance() <= TRACKING_RANGE) entities.add(entity);
                }
            }
            Set<Long> oldChunks = watched.getOrDefault(player, Set.of());
            Set<Entity> oldEntities = tracked.getOrDefault(player, Set.of());
            if (present) {
                watched.put(player, chunks);
                tracked.put(player, entities);
            } else {
                watched.remove(player);
                tracked.remove(player);
            }
            for (long chunk : oldChunks) if (!chunks.contains(chunk)) NeoForge.EVENT_BUS.post(new ChunkWatchEvent.UnWatch(player, new ChunkPos(chunk), level));
            for (long chunk : chunks) if (!oldChunks.contains(chunk)) NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(player, new ChunkPos(chunk), level));
            for (Entity entity : oldEntities) if (!entities.contains(entity)) NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
            for (Entity entity : entities) if (!oldEntities.contains(entity)) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
        }
    }
}
