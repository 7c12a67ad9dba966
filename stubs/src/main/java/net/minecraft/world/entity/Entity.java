// Stand-in for Minecraft's Entity: identity, position, rotation and box in a level; block collision.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.entity.PartEntity;

public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final EntityType<?> type;
    protected Level level;
    private int id = IDS.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 oldPosition = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean removed;
    public int invulnerableTime;
    public int tickCount;
    protected final RandomSource random = RandomSource.create();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public RandomSource getRandom() { return random; }
    public MinecraftServer getServer() { return level instanceof ServerLevel server ? server.getServer() : null; }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public Vec3 getPosition(float partialTick) { return oldPosition.lerp(position, partialTick); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    /**
     * Always 85% of the height, whereas vanilla lets each type set its own, so a standing player
     * gets 1.53 here instead of vanilla's 1.62.
     */
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + getBbHeight(), position.z + half);
    }

    /** Turns the entity to look at a point, as a player moving the mouse would. */
    public void lookAt(Vec3 point) {
        Vec3 d = point.subtract(getEyePosition());
        yRot = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        xRot = (float) Math.toDegrees(-Math.atan2(d.y, d.horizontalDistance()));
    }

    public double distanceToSqr(Entity other) { return position.distanceToSqr(other.position); }
    public double distanceToSqr(Vec3 point) { return position.distanceToSqr(point); }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public boolean isSpectator() { return false; }
    /** Nothing rides in the stand-in host. */
    public boolean isPassenger() { return false; }

    /**
     * Only the type's translation key, whereas vanilla uses a custom name when set and adds team
     * formatting and a hover event.
     */
    public Component getDisplayName() {
        return Component.translatable("entity." + type.id().getNamespace() + "." + type.id().getPath());
    }

    public boolean hurt(DamageSource source, float amount) { return false; }
    public boolean isMultipartEntity() { return false; }
    public PartEntity<?>[] getParts() { return null; }

    /** Removes the entity from its level. */
    public void discard() {
        if (removed) return;
        removed = true;
        level.removeEntity(this);
    }

    /** Called by the level each tick. */
    public void tick() {
        // Vanilla's tick also handles fire, fluids and portals, and none of that happens here.
        oldPosition = position;
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
    }

    /** Moves the entity by the given offset, stopped by solid blocks. */
    public void move(Vec3 movement) {
        // No stepping up onto blocks, no world border and no ground or fall tracking, unlike
        // vanilla's move.
        Vec3 allowed = collideBoundingBox(this, movement, getBoundingBox(), level, List.of());
        setPos(position.x + allowed.x, position.y + allowed.y, position.z + allowed.z);
    }

    /** How far a box can move before it runs into a solid block or one of the given shapes, axis by axis (y, x, z). */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        List<AABB> obstacles = new ArrayList<>();
        for (VoxelShape shape : shapes) obstacles.add(shape.box());
        AABB reach = box.expandTowards(movement);
        for (int x = (int) Math.floor(reach.minX); x <= (int) Math.floor(reach.maxX); x++) {
            for (int y = (int) Math.floor(reach.minY); y <= (int) Math.floor(reach.maxY); y++) {
                for (int z = (int) Math.floor(reach.minZ); z <= (int) Math.floor(reach.maxZ); z++) {
                    // Every solid block counts as a full cube, whereas vanilla uses each block's
                    // own collision shape.
                    if (level.isSolid(new BlockPos(x, y, z))) obstacles.add(new AABB(x, y, z, x + 1, y + 1, z + 1));
                }
            }
        }
        // Always resolves x before z, whereas vanilla resolves the horizontal axis with the larger
        // move first.
        double dy = movement.y, dx = movement.x, dz = movement.z;
        for (AABB block : obstacles) dy = offset(block, box, dy, 1);
        box = box.move(new Vec3(0, dy, 0));
        for (AABB block : obstacles) dx = offset(block, box, dx, 0);
        box = box.move(new Vec3(dx, 0, 0));
        for (AABB block : obstacles) dz = offset(block, box, dz, 2);
        return new Vec3(dx, dy, dz);
    }

    private static double offset(AABB block, AABB box, double delta, int axis) {
        double[] bMin = {block.minX, block.minY, block.minZ}, bMax = {block.maxX, block.maxY, block.maxZ};
        double[] min = {box.minX, box.minY, box.minZ}, max = {box.maxX, box.maxY, box.maxZ};
        for (int other = 0; other < 3; other++) {
            if (other != axis && (max[other] <= bMin[other] || min[other] >= bMax[other])) return delta;
        }
        if (delta > 0 && max[axis] <= bMin[axis]) return Math.min(delta, bMin[axis] - max[axis]);
        if (delta < 0 && min[axis] >= bMax[axis]) return Math.max(delta, bMax[axis] - min[axis]);
        return delta;
    }

    @Override public String toString() { return getClass().getSimpleName() + "#" + id + position; }
}
