/*
 * Casts a straight ray from an entity's eyes for the sacred lance skill. It damages the nearest
 * attackable living targets along that ray and draws the impact and beam visuals. parent maps any
 * hit entity, including one part of a multipart body, to the living entity that owns it, so lance
 * can test and damage each owner once while still hitting the specific part. lance trims the ray
 * to loaded chunks and then to the first solid block. It gathers every part or body box the ray
 * crosses, sorts them by distance and works through them nearest first until the target limit is
 * reached.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualStyle;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.multipart.LivingMultipartBody;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

public final class SkillRay {
    /**
     * One box the ray crossed: the entity or part whose box was hit, the living owner to damage,
     * the entry point, and the squared distance from the ray start, which is used for sorting.
     */
    private record Candidate(Entity part, LivingEntity parent, Vec3 point, double distance) {
    }

    // Resolves the getParent method of Ice and Fire multipart entities by class name, without a hard dependency.
    private static final ClassValue<Optional<Method>> PARENT_GETTER = new ClassValue<>() {
        @Override
        protected Optional<Method> computeValue(Class<?> type) {
            // Walks from the class up through its superclasses, so a subclass of the named base
            // also gets the getter; ClassValue caches the result per class, so this walk and
            // lookup run once for each class.
            for (var base = type; base != null; base = base.getSuperclass()) {
                if (!base.getName().equals("com.iafenvoy.iceandfire.entity.MultipartPartEntity")) {
                    continue;
                }
                try {
                    // getMethod also finds inherited public methods; if the lookup fails, an empty
                    // result is cached for this class.
                    return Optional.of(type.getMethod("getParent"));
                } catch (ReflectiveOperationException ignored) {
                    return Optional.empty();
                }
            }
            return Optional.empty();
        }
    };

    private SkillRay() {
    }

    /**
     * Returns the living owner of an entity, or null. A PartEntity gives its parent, a Tensura
     * multipart body gives its head, and a reflective getParent is used when one was found; any
     * other entity is its own parent. A result that is not a LivingEntity, including a null
     * parent, yields null.
     */
    public static LivingEntity parent(Entity entity) {
        Entity parent = entity;
        if (entity instanceof PartEntity<?> part) {
            parent = part.getParent();
        } else if (entity instanceof LivingMultipartBody body) {
            parent = body.getHead();
        } else {
            var method = PARENT_GETTER.get(entity.getClass());
            if (method.isPresent()) {
                try {
                    parent = (Entity) method.get().invoke(entity);
                } catch (ReflectiveOperationException | ClassCastException ignored) {
                    // A failed call or a non-Entity result gives no owner at all, rather than
                    // falling back to the entity itself.
                    return null;
                }
            }
        }
        return parent instanceof LivingEntity living ? living : null;
    }

    /**
     * Reads range and maximum targets for the current mastery state, and returns with no effect
     * when the range is not positive, the limit is below 1 or the feature is not active.
     */
    public static void lance(LivingEntity owner, ManasSkillInstance skill) {
        var feature = Feature.SACRED_LANCE;
        var mastered = skill.isMastered(owner);
        var range = Config.value(feature, "range", mastered);
        // The cast truncates, so a configured 2.9 allows 2 targets.
        var limit = (int) Config.value(feature, "maximumTargets", mastered);
        if (range <= 0 || limit < 1 || !SkillAccess.active(owner, feature)) {
            return;
        }
        Vec3 start = owner.getEyePosition();
        Vec3 direction = owner.getLookAngle().normalize();
        Vec3 end = start.add(direction.scale(range));
        double distance = start.distanceTo(end);
        direction = end.subtract(start).normalize();
        // Shorten the ray to the last point that lies in a loaded chunk.
        Vec3 usable = start;
        // Samples the ray every half block and stops at the first sample in an unloaded chunk;
        // usable keeps the last loaded sample, or the start itself. Math.min clamps the final
        // step: with distance 10.3 the loop runs to step 21, whose 10.5 is clamped to 10.3.
        for (int step = 0; step <= Math.ceil(distance * 2); step++) {
            Vec3 point = start.add(direction.scale(Math.min(distance, step * 0.5)));
            if (!owner.level().hasChunkAt(BlockPos.containing(point))) {
                break;
            }
            usable = point;
        }
        end = usable;
        // Block colliders only, with fluids ignored; a hit moves the end to the wall, so entities
        // behind it are not reached.
        var blocks = owner.level().clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                owner));
        if (blocks.getType() != HitResult.Type.MISS) {
            end = blocks.getLocation();
        }
        // Must run on the server, because the level is cast to ServerLevel.
        var level = (ServerLevel) owner.level();
        // Keeps the block-limited end for the box tests below, since end is later moved to where
        // the beam stops.
        Vec3 terminal = end;
        var found = new ArrayList<Candidate>();
        var scanned = new ArrayList<Entity>();
        // Searches the ray's bounding box widened by 0.5 and keeps only entities whose owner
        // resolves and is attackable. The cap is four times the area target limit, because several
        // parts can belong to one owner.
        level.getEntities(EntityTypeTest.forClass(Entity.class), new AABB(start, end).inflate(0.5), candidate -> {
            var enemy = parent(candidate);
            return enemy != null && Targets.attackable(owner, enemy);
        }, scanned, Config.AREA_TARGET_LIMIT.get() * 4);
        for (var candidate : scanned) {
            var enemy = parent(candidate);
            if (enemy == null || enemy.level() != owner.level()) {
                continue;
            }
            // For a multipart entity, each part box is tested on its own and the entity's own box
            // is skipped, so one owner can yield several candidates.
            PartEntity<?>[] parts = candidate.isMultipartEntity() ? candidate.getParts() : null;
            if (parts != null) {
                for (var part : parts) {
                    var box = part.getBoundingBox().inflate(0.2);
                    Optional<Vec3> point = box.contains(start) ? Optional.of(start) : box.clip(start, terminal);
                    if (point.isPresent()) {
                        found.add(new Candidate(part, enemy, point.get(), start.distanceToSqr(point.get())));
                    }
                }
                continue;
            }
            // A box the ray starts inside is hit where it starts.
            var box = candidate.getBoundingBox().inflate(0.2);
            Optional<Vec3> point = box.contains(start) ? Optional.of(start) : box.clip(start, terminal);
            if (point.isPresent()) {
                found.add(new Candidate(candidate, enemy, point.get(), start.distanceToSqr(point.get())));
            }
        }
        // Nearest entry points come first, so the closest owners are damaged first.
        found.sort(Comparator.comparingDouble(Candidate::distance));
        var damaged = new HashSet<UUID>();
        var runtime = VirtueRuntime.get(owner);
        for (var choice : found) {
            // The set holds owner UUIDs, and add returns false for an owner already seen, so only
            // the nearest part of each owner is hit.
            if (!damaged.add(choice.parent.getUUID())) {
                continue;
            }
            // The size already counts the current owner. With limit 5 and an area limit of 3, the
            // fourth owner makes the size 4, which is more than 3, so the loop stops before
            // damaging it.
            if (damaged.size() > Math.min(limit, Config.AREA_TARGET_LIMIT.get())) {
                break;
            }
            // Health and spiritual health are captured before both hits, so the feedback can
            // report the change.
            var healthBefore = choice.parent.getHealth();
            var spiritualBefore = HealingService.spiritualHealth(choice.parent);
            // Holy damage is applied through the part that was hit, while spiritual damage goes to
            // the owner directly.
            DamageService.partHit(
                    owner,
                    choice.part,
                    choice.parent,
                    skill,
                    feature,
                    DamageService.Kind.HOLY,
                    Config.value(feature, "holyDamage", mastered));
            DamageService.hitValidated(
                    owner,
                    choice.parent,
                    skill,
                    feature,
                    DamageService.Kind.SPIRITUAL,
                    Config.value(feature, "spiritualDamage", mastered),
                    true);
            AbilityFeedback.lanceHit(owner, choice.parent, healthBefore, spiritualBefore);
            runtime.visuals.pulse(
                    owner,
                    choice.parent,
                    feature,
                    VisualStyle.IMPACT,
                    choice.point,
                    choice.point,
                    0.9,
                    true);
            // Once limit owners have been hit, the beam is cut at the last impact point; otherwise
            // it runs to the block-limited end.
            if (damaged.size() >= limit) {
                end = choice.point;
                break;
            }
        }
        runtime.visuals.pulse(
                owner,
                null,
                feature,
                VisualStyle.BEAM,
                start,
                end,
                0.12,
                true);
    }
}
