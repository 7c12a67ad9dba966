// Stand-in for Minecraft's Level: a dimension's entities, solid blocks, loaded chunks, border and clock.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Set<BlockPos> solid = new HashSet<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private final WorldBorder border = new WorldBorder();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.parse("dimension")), ResourceLocation.parse(name));
    }

    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public long getGameTime() { return gameTime; }
    public WorldBorder getWorldBorder() { return border; }

    public void setBlock(BlockPos pos, boolean isSolid) {
        if (isSolid) solid.add(pos); else solid.remove(pos);
    }

    public boolean isSolid(BlockPos pos) { return solid.contains(pos); }

    public void setChunkLoaded(int chunkX, int chunkZ, boolean loaded) {
        if (loaded) unloadedChunks.remove(ChunkPos.asLong(chunkX, chunkZ)); else unloadedChunks.add(ChunkPos.asLong(chunkX, chunkZ));
    }

    /**
     * Every chunk counts as loaded here until setChunkLoaded marks it unloaded; Minecraft answers
     * from the level's chunk source.
     */
    public boolean hasChunkAt(BlockPos pos) { return !unloadedChunks.contains(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4)); }

    /** Adds an entity, unless an EntityJoinLevelEvent listener cancels it. */
    public boolean addFreshEntity(Entity entity) {
        // The entity is stored before the event fires, so listeners can already find it through
        // getEntity; in Minecraft, EntityJoinLevelEvent fires before the entity is added.
        entities.put(entity.getId(), entity);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            entities.remove(entity.getId());
            return false;
        }
        return true;
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getId()) != null) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    public Entity getEntity(int id) { return entities.get(id); }
    public List<Entity> getAllEntities() { return List.copyOf(entities.values()); }

    protected LevelEntityGetter<Entity> getEntities() {
        return new LevelEntityGetter<>() {
            @Override public Entity get(int id) { return entities.get(id); }
            @Override public Entity get(UUID uuid) {
                for (Entity entity : entities.values()) if (entity.getUUID().equals(uuid)) return entity;
                return null;
            }
        };
    }

    /** Entities of the type whose box meets the given one; entities in unloaded chunks are not in the level's sections. */
    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate, List<? super T> out, int maxResults) {
        for (Entity entity : new ArrayList<>(entities.values())) {
            T cast = test.tryCast(entity);
            if (cast != null && hasChunkAt(BlockPos.containing(entity.position())) && entity.getBoundingBox().intersects(box) && predicate.test(cast)) {
                out.add(cast);
                if (out.size() >= maxResults) return;
            }
        }
    }

    /** Walks the blocks the ray passes through and stops at the first solid one. */
    public BlockHitResult clip(ClipContext context) {
        // Each solid position acts as a full cube here; Minecraft clips against each block's
        // collision shape, so partial blocks such as slabs are not modelled.
        Vec3 from = context.getFrom(), to = context.getTo(), delta = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(delta.x), stepY = (int) Math.signum(delta.y), stepZ = (int) Math.signum(delta.z);
        double nextX = boundary(from.x, delta.x, x), nextY = boundary(from.y, delta.y, y), nextZ = boundary(from.z, delta.z, z);
        double stepTX = stepX == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(delta.x);
        double stepTY = stepY == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(delta.y);
        double stepTZ = stepZ == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(delta.z);
        double t = 0.0;
        while (t <= 1.0) {
            BlockPos pos = new BlockPos(x, y, z);
            if (solid.contains(pos)) return new BlockHitResult(from.lerp(to, t), false);
            if (nextX <= nextY && nextX <= nextZ) { t = nextX; nextX += stepTX; x += stepX; }
            else if (nextY <= nextZ) { t = nextY; nextY += stepTY; y += stepY; }
            else { t = nextZ; nextZ += stepTZ; z += stepZ; }
        }
        return new BlockHitResult(to, true);
    }

    private static double boundary(double start, double delta, int block) {
        if (delta == 0) return Double.MAX_VALUE;
        return ((delta > 0 ? block + 1 : block) - start) / delta;
    }

    /** One game tick: the clock advances and every entity ticks. */
    public void tick() {
        gameTime++;
        for (Entity entity : new ArrayList<>(entities.values())) if (!entity.isRemoved()) entity.tick();
    }
}
