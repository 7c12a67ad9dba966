/*
 * Shared targeting checks and searches for the skills. ally, attackable, enemy and boss classify
 * how two entities relate, each building on the one before it. visible, loadedBox, loadedLine and
 * visibleFrom test sight and chunk loading. near and aimed find entities in a sphere or along the
 * look ray. loadedLine guards the sight tests and aimed, so no raycast runs across unloaded
 * chunks.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.pellavex.tensuraheavenlyvirtues.Config;

import io.github.manasmods.tensura.entity.template.subclass.IArenaBoss;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Targets {
    private Targets() {
    }

    /**
     * True for the same entity or UUID, for pet ownership in either direction, for a saved
     * friendship, for a Tensura permanent owner in either direction, and for subordination in
     * either direction. Entities in different levels are never allies unless they are the same
     * entity or UUID.
     */
    public static boolean ally(LivingEntity owner, LivingEntity target) {
        if (owner == target || owner.getUUID().equals(target.getUUID())) {
            return true;
        }
        if (owner.level() != target.level()) {
            return false;
        }
        var ownerId = owner.getUUID();
        var targetId = target.getUUID();
        if (target instanceof OwnableEntity pet && ownerId.equals(pet.getOwnerUUID())
                || owner instanceof OwnableEntity owned && targetId.equals(owned.getOwnerUUID())) {
            return true;
        }
        // The friendship lookup is skipped while the config is not loaded or when friendships are
        // turned off.
        if (Config.SPEC.isLoaded() && Config.FRIENDSHIPS.get()
                && owner.level() instanceof ServerLevel level
                && VirtueSavedData.get(level.getServer()).friends(ownerId, targetId)) {
            return true;
        }
        if (ownerId.equals(TensuraStorages.getExistenceFrom(target).getPermanentOwner())
                || targetId.equals(TensuraStorages.getExistenceFrom(owner).getPermanentOwner())) {
            return true;
        }
        return SubordinateHelper.isSubordinate(owner, target) || SubordinateHelper.isSubordinate(target, owner);
    }

    /**
     * Rejects null, dead, spectating, other-level and allied targets, and any target that
     * canAttack refuses. A player target also needs a server with PvP enabled, and a player
     * attacker must pass canHarmPlayer; a non-player attacker needs only the PvP setting.
     */
    public static boolean attackable(LivingEntity owner, LivingEntity target) {
        if (target == null || !target.isAlive() || target.isSpectator() || owner.level() != target.level()
                || ally(owner, target) || !owner.canAttack(target)) {
            return false;
        }
        if (target instanceof Player player) {
            if (!(owner.level() instanceof ServerLevel level) || !level.getServer().isPvpAllowed()) {
                return false;
            }
            return !(owner instanceof Player attacker) || attacker.canHarmPlayer(player);
        }
        return true;
    }

    /**
     * An attackable target counts as an enemy if it is a player, a hostile Enemy, or a mob
     * targeting the owner or one of the owner's allies.
     */
    public static boolean enemy(LivingEntity owner, LivingEntity target) {
        return attackable(owner, target)
                && (target instanceof Player || target instanceof Enemy
                || target instanceof Mob mob && (mob.getTarget() == owner || mob.getTarget() != null && ally(owner, mob.getTarget())));
    }

    /**
     * Covers the vanilla Wither and Ender Dragon, Tensura arena bosses, and any type in one of
     * three entity type tags; the tag keys are built on each call.
     */
    public static boolean boss(LivingEntity target) {
        return target instanceof WitherBoss
                || target instanceof EnderDragon
                || target instanceof IArenaBoss
                || target.getType().is(TagKey.create(Registries.ENTITY_TYPE,
                ResourceLocation.parse("tensuraheavenlyvirtues:bosses")))
                || target.getType().is(TagKey.create(Registries.ENTITY_TYPE,
                ResourceLocation.parse("tensura:boss_for_hero")))
                || target.getType().is(TagKey.create(Registries.ENTITY_TYPE,
                ResourceLocation.parse("c:bosses")));
    }

    public static boolean visible(LivingEntity owner, LivingEntity target) {
        // The chunk check runs first, so hasLineOfSight never raycasts into unloaded chunks.
        return loadedLine(owner, owner.getEyePosition(), target.getEyePosition()) && owner.hasLineOfSight(target);
    }

    /**
     * Chunk coordinates come from floor and shift by 4, so x from -1.5 to 20 covers chunks -1 to
     * 1. A box spanning more than 10 chunks on either axis is rejected outright; otherwise every
     * chunk column must be loaded.
     */
    public static boolean loadedBox(LivingEntity owner, AABB box) {
        var minX = (int) Math.floor(box.minX) >> 4;
        var maxX = (int) Math.floor(box.maxX) >> 4;
        var minZ = (int) Math.floor(box.minZ) >> 4;
        var maxZ = (int) Math.floor(box.maxZ) >> 4;
        if (maxX - minX > 9 || maxZ - minZ > 9) {
            return false;
        }
        for (var chunkX = minX; chunkX <= maxX; chunkX++) {
            for (var chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
                if (!owner.level().hasChunkAt(new BlockPos(chunkX << 4, 0, chunkZ << 4))) {
                    return false;
                }
            }
        }
        return true;
    }

    // Walks the chunk columns crossed by the line and checks that each one is loaded.
    public static boolean loadedLine(LivingEntity owner, Vec3 start, Vec3 finish) {
        // 16384 is 128 squared, so lines longer than 128 blocks count as not loaded.
        if (start.distanceToSqr(finish) > 16384) {
            return false;
        }
        var chunkX = (int) Math.floor(start.x) >> 4;
        var chunkZ = (int) Math.floor(start.z) >> 4;
        var targetX = (int) Math.floor(finish.x) >> 4;
        var targetZ = (int) Math.floor(finish.z) >> 4;
        var deltaX = finish.x - start.x;
        var deltaZ = finish.z - start.z;
        var stepX = Double.compare(deltaX, 0.0);
        var stepZ = Double.compare(deltaZ, 0.0);
        // nextX and nextZ are the fractions of the line, from 0 to 1, at which the next chunk
        // border on each axis is crossed, and tDelta is the fraction per 16 blocks. From x 10 to
        // 42: deltaX is 32, nextX is (16 - 10) / 32 = 0.1875, and tDeltaX is 0.5.
        var nextX = stepX == 0 ? Double.POSITIVE_INFINITY : ((stepX > 0 ? chunkX + 1 : chunkX) * 16.0 - start.x) / deltaX;
        var nextZ = stepZ == 0 ? Double.POSITIVE_INFINITY : ((stepZ > 0 ? chunkZ + 1 : chunkZ) * 16.0 - start.z) / deltaZ;
        var tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(deltaX);
        var tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(deltaZ);
        // Steps into whichever border comes first and checks each chunk on the way; reaching the
        // target chunk means the whole path is loaded.
        for (var visited = 0; visited < 24; visited++) {
            if (!owner.level().hasChunkAt(new BlockPos(chunkX << 4, 0, chunkZ << 4))) {
                return false;
            }
            if (chunkX == targetX && chunkZ == targetZ) {
                return true;
            }
            // When both borders are crossed at the same point, both side neighbours are checked
            // before the diagonal step, so a corner crossing cannot skip a chunk.
            if (Math.abs(nextX - nextZ) < 1.0E-10) {
                if (!owner.level().hasChunkAt(new BlockPos((chunkX + stepX) << 4, 0, chunkZ << 4))
                        || !owner.level().hasChunkAt(new BlockPos(chunkX << 4, 0, (chunkZ + stepZ) << 4))) {
                    return false;
                }
                chunkX += stepX;
                chunkZ += stepZ;
                nextX += tDeltaX;
                nextZ += tDeltaZ;
            } else if (nextX < nextZ) {
                chunkX += stepX;
                nextX += tDeltaX;
            } else {
                chunkZ += stepZ;
                nextZ += tDeltaZ;
            }
        }
        // A line that has not reached its target chunk after 24 chunks is treated as not loaded.
        return false;
    }

    /**
     * Tests from one block above the point to the target's eyes; the result is true only when the
     * line is loaded and no block collider lies in between, and entities are not tested.
     */
    public static boolean visibleFrom(LivingEntity owner, Vec3 point, LivingEntity target) {
        var origin = point.add(0, 1, 0);
        var end = target.getEyePosition();
        if (!loadedLine(owner, origin, end)) {
            return false;
        }
        var clip = owner.level().clip(new ClipContext(
                origin,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                owner));
        return clip.getType() == HitResult.Type.MISS;
    }

    /**
     * The range is clamped to between 0 and 64, and a client level or zero range gives an empty
     * list. A cube around the center is queried and then filtered to the sphere, with the result
     * capped at the area target limit.
     */
    public static List<LivingEntity> near(
            LivingEntity sourceOwner,
            Vec3 center,
            double range,
            Predicate<LivingEntity> predicate) {
        range = Math.min(64, Math.max(0, range));
        List<LivingEntity> targets = new ArrayList<>();
        if (!(sourceOwner.level() instanceof ServerLevel level) || range <= 0) {
            return targets;
        }
        // The lambda needs an effectively final copy, because range was reassigned.
        var maximum = range;
        level.getEntities(EntityTypeTest.forClass(LivingEntity.class), new AABB(center, center).inflate(maximum), target ->
                target.isAlive() && !target.isSpectator() && target.distanceToSqr(center) <= maximum * maximum && predicate.test(target), targets, Config.AREA_TARGET_LIMIT.get());
        return targets;
    }

    /**
     * Returns the nearest living entity whose box, widened by 0.3, the look ray enters before the
     * first block, or null. The range is clamped to 64, and a ray through an unloaded chunk finds
     * nothing.
     */
    public static LivingEntity aimed(LivingEntity owner, double range, Predicate<LivingEntity> predicate) {
        range = Math.min(64, Math.max(0, range));
        Vec3 start = owner.getEyePosition();
        Vec3 end = start.add(owner.getLookAngle().scale(range));
        if (!loadedLine(owner, start, end)) {
            return null;
        }
        var clip = owner.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        if (clip.getType() != HitResult.Type.MISS) {
            end = clip.getLocation();
        }
        List<LivingEntity> candidates = new ArrayList<>();
        var rayEnd = end;
        owner.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), new AABB(start, rayEnd).inflate(1), candidate ->
                candidate != owner && candidate.isAlive() && !candidate.isSpectator() && predicate.test(candidate), candidates, Config.AREA_TARGET_LIMIT.get());
        LivingEntity best = null;
        // Starting at range squared keeps only hits within range; with <= a later candidate at an
        // equal distance replaces an earlier one.
        var bestDistance = range * range;
        for (var candidate : candidates) {
            // A box the ray starts inside is hit where it starts.
            var box = candidate.getBoundingBox().inflate(0.3);
            Optional<Vec3> hit = box.contains(start) ? Optional.of(start) : box.clip(start, rayEnd);
            if (hit.isPresent()) {
                var distance = start.distanceToSqr(hit.get());
                if (distance <= bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }
}
