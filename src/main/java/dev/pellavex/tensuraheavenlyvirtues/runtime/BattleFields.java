/*
 * Runs timed area fields, keyed by caster and feature, that apply effects to, heal or damage
 * entities within a radius of where the caster stood. create replaces any field with the same key
 * and runs one pulse at once. Each pulse reschedules itself through the runtime until expiry,
 * death, removal or loss of the skill tears the field down. The overlaps map records which fields
 * cover each target UUID. Periodic healing or damage therefore uses only the strongest qualifying
 * field instead of stacking. remove stops visuals, cancels the pending pulse and strips effects
 * from members.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualStyle;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class BattleFields {
    private final VirtueRuntime runtime;
    /**
     * A caster can hold at most one field per feature.
     */
    private record Key(UUID owner, Feature feature) { }
    private static final class Field {
        final LivingEntity caster;
        final ManasSkillInstance instance;
        final Feature feature;
        final Vec3 center;
        final double radius;
        final long expiry;
        /**
         * These are the entities covered after the last pulse. They are used to find leavers and
         * to clear effects on removal.
         */
        final Set<LivingEntity> members = new HashSet<>();
        /**
         * Only EQUILIBRIUM_FIELD sets this, and it is recomputed on each pulse.
         */
        double bonus;
        Field(LivingEntity caster, ManasSkillInstance instance, Feature feature, long expiry) {
            this.caster = caster;
            this.instance = instance;
            this.feature = feature;
            this.expiry = expiry;
            this.center = caster.position();
            // Center and radius are fixed at creation, using mastery as it stood at that moment.
            this.radius = Config.value(feature, "range", instance.isMastered(caster));
        }
    }
    private final Map<Key, Field> fields = new HashMap<>();
    private final Map<UUID, Set<Field>> overlaps = new HashMap<>();

    public BattleFields(VirtueRuntime runtime) { this.runtime = runtime; }

    public boolean canCreate(LivingEntity caster, Feature feature) {
        long dimensionCount = fields.values().stream().filter(f -> f.caster.level() == caster.level()).count();
        // Replacing a field with the same key is always allowed. Otherwise, fields whose caster is
        // in the same level must number below the limit: with a limit of 3 and 3 fields already
        // there, the request is refused.
        return fields.containsKey(new Key(caster.getUUID(), feature)) || dimensionCount < Config.ACTIVE_AREA_LIMIT.get();
    }

    public void create(LivingEntity caster, ManasSkillInstance instance, Feature feature) {
        // Removing first clears the old field's members, visuals and scheduled pulse before the
        // replacement is stored.
        remove(caster, feature);
        Field field = new Field(caster, instance, feature, runtime.now() + Config.ticks(Config.value(feature, "durationSeconds", instance.isMastered(caster))));
        fields.put(new Key(caster.getUUID(), feature), field);
        pulse(field, true);
        runtime.visuals.start(caster, null, feature, VisualStyle.FIELD, field.center, field.radius, 1.0, field.expiry, true);
    }

    private void pulse(Field field, boolean initial) {
        LivingEntity caster = field.caster;
        // Any failed condition removes the whole field and stops the pulse chain, because no new
        // pulse is scheduled.
        if (!caster.isAlive() || caster.isRemoved() || runtime.now() >= field.expiry || !SkillAccess.active(caster, field.feature)) { remove(caster, field.feature); return; }
        Set<LivingEntity> next = new HashSet<>();
        int buffs = 0;
        // The caster (if inside) plus nearby targets, capped at the configured area target limit.
        Set<LivingEntity> candidates = new LinkedHashSet<>();
        // The caster is added first and the limit is checked before each other target, so the
        // caster counts toward it. With a limit of 4 and the caster inside, at most 3 others join.
        if (caster.distanceToSqr(field.center) <= field.radius * field.radius) candidates.add(caster);
        for (LivingEntity target : Targets.near(caster, field.center, field.radius, e -> e != caster && (Targets.ally(caster, e) || Targets.enemy(caster, e)))) {
            if (candidates.size() >= Config.AREA_TARGET_LIMIT.get()) break;
            candidates.add(target);
        }
        for (LivingEntity entity : candidates) {
            // Only the caster skips the line-of-sight check from the center.
            if (!Targets.visibleFrom(caster, field.center, entity) && entity != caster) continue;
            boolean ally = Targets.ally(caster, entity);
            if (field.feature == Feature.EQUILIBRIUM_FIELD) {
                if (entity == caster || !ally) {
                    next.add(entity);
                    // The effect lasts 21 ticks against a 20-tick pulse, so it does not lapse
                    // between pulses, and it never outlasts the field.
                    runtime.effect(entity, caster, field.instance, field.feature, Math.min(field.expiry, runtime.now() + 21L), 1.0, field.center, field.radius);
                    // Enemy buff counts feed the damage bonus computed after the loop.
                    if (!ally && Config.part(field.feature, "buffSuppression")) buffs += BuffBridge.contributions(entity).positiveSources().size() + runtime.temporaryBuffCount(entity);
                }
            } else if (field.feature == Feature.SANCTUARY_COVENANT && ally) {
                next.add(entity);
                runtime.effect(entity, caster, field.instance, field.feature, Math.min(field.expiry, runtime.now() + 21L), 1.0, field.center, field.radius);
                overlaps.computeIfAbsent(entity.getUUID(), key -> new HashSet<>()).add(field);
                // The first pulse does not heal. Later pulses go through periodic, which applies
                // the per-target timer.
                if (!initial) periodic(entity, field.feature);
            } else if (field.feature == Feature.IMMACULATE_DOMAIN) {
                if (ally) {
                    next.add(entity);
                    runtime.effect(entity, caster, field.instance, field.feature, Math.min(field.expiry, runtime.now() + 21L), 1.0, field.center, field.radius);
                } else {
                    next.add(entity);
                    overlaps.computeIfAbsent(entity.getUUID(), key -> new HashSet<>()).add(field);
                    // Enemies take initialHolyDamage once on creation and holyDamagePerSecond on
                    // later pulses.
                    if (initial) DamageService.hitValidated(caster, entity, field.instance, field.feature, DamageService.Kind.HOLY, Config.value(field.feature, "initialHolyDamage", field.instance.isMastered(caster)), true);
                    else periodic(entity, field.feature);
                }
            }
        }
        // Entities no longer inside lose this caster's effect and stop being tracked against this
        // field.
        for (LivingEntity previous : field.members) if (!next.contains(previous)) { runtime.removeEffect(previous, field.feature, caster.getUUID()); untrack(previous, field); }
        field.members.clear(); field.members.addAll(next);
        // The bonus is the smaller of the cap and buffs times the per-buff value. For example, 4
        // buffs at 5 with a cap of 15 gives 15.
        if (field.feature == Feature.EQUILIBRIUM_FIELD) field.bonus = Math.min(Config.value(field.feature, "damageBonusCapPercent", field.instance.isMastered(caster)), buffs * Config.value(field.feature, "damageBonusPerBuffPercent", field.instance.isMastered(caster)));
        // The next pulse runs 20 ticks later or at expiry, whichever comes first. At expiry, the
        // pulse sees now at or past expiry and removes the field.
        runtime.schedule(caster, "field/" + field.feature.path(), Math.min(field.expiry, runtime.now() + 20L), () -> pulse(field, false));
    }

    private void untrack(LivingEntity target, Field field) {
        Set<Field> entries = overlaps.get(target.getUUID());
        // Empty sets are dropped so the map holds only targets with live coverage.
        if (entries == null) return; entries.remove(field); if (entries.isEmpty()) overlaps.remove(target.getUUID());
    }
    private Field strongest(LivingEntity target, Feature feature, String parameter) {
        Field strongest = null; double maximum = 0;
        for (Field field : overlaps.getOrDefault(target.getUUID(), Set.of())) {
            // Tracked fields can be stale, so every condition is rechecked. Because the comparison
            // is strictly greater, ties keep the first field found, and a value of zero or less is
            // never chosen.
            if (field.feature == feature && runtime.now() < field.expiry && field.caster.isAlive() && SkillAccess.active(field.caster, feature) && field.caster.level() == target.level() && !(target.position().distanceToSqr(field.center) > field.radius * field.radius) && (feature == Feature.SANCTUARY_COVENANT ? Targets.ally(field.caster, target) : Targets.enemy(field.caster, target)) && Targets.visibleFrom(field.caster, field.center, target)) {
                double value = Config.value(feature, parameter, field.instance.isMastered(field.caster)); if (value > maximum) { maximum = value; strongest = field; }
            }
        }
        return strongest;
    }
    private void periodic(LivingEntity target, Feature feature) {
        VirtueState state = runtime.state(target); String key = "area-pulse/" + feature.path();
        // The timer is kept per target, so overlapping fields of one feature act on a target at
        // most once per 20 ticks. Whichever field pulses first triggers it, but the strongest
        // field supplies the amount.
        if (state.timers.getOrDefault(key, 0L) > runtime.now()) return; state.timers.put(key, runtime.now() + 20L);
        if (feature == Feature.SANCTUARY_COVENANT) {
            Field hp = strongest(target, feature, "healthHealingPercent"), shp = strongest(target, feature, "spiritualHealingPercent");
            // The heal is a percentage of max health: a max of 40 at 5 percent heals 2.
            if (hp != null) HealingService.heal(target, target.getMaxHealth() * Config.value(feature, "healthHealingPercent", hp.instance.isMastered(hp.caster)) / 100.0, 0.0, hp.caster, false);
            // Health and spiritual healing choose their fields separately, so they can come from
            // different casters.
            if (shp != null) HealingService.heal(target, 0.0, HealingService.maxSpiritualHealth(target) * Config.value(feature, "spiritualHealingPercent", shp.instance.isMastered(shp.caster)) / 100.0, shp.caster, false);
        } else {
            Field damage = strongest(target, feature, "holyDamagePerSecond"); if (damage != null) DamageService.hitValidated(damage.caster, target, damage.instance, feature, DamageService.Kind.HOLY, Config.value(feature, "holyDamagePerSecond", damage.instance.isMastered(damage.caster)), true);
        }
    }
    /**
     * The bonus applies only while the owner stands inside their own unexpired EQUILIBRIUM_FIELD.
     */
    public double bonus(LivingEntity owner) { Field field = fields.get(new Key(owner.getUUID(), Feature.EQUILIBRIUM_FIELD)); return field != null && runtime.now() < field.expiry && owner.position().distanceToSqr(field.center) <= field.radius * field.radius ? field.bonus : 0; }
    public void remove(LivingEntity owner, Feature feature) {
        Field field = fields.remove(new Key(owner.getUUID(), feature)); if (field == null) return; runtime.visuals.stop(owner, null, feature, VisualStyle.FIELD); runtime.cancel(owner, "field/" + feature.path());
        for (LivingEntity member : field.members) { runtime.removeEffect(member, feature, owner.getUUID()); untrack(member, field); }
    }
    /**
     * Removes every field kind this class creates for the owner.
     */
    public void removeOwner(LivingEntity owner) { for (Feature f : new Feature[]{Feature.EQUILIBRIUM_FIELD, Feature.SANCTUARY_COVENANT, Feature.IMMACULATE_DOMAIN}) remove(owner, f); }
    public int size() { return fields.size(); }
}
