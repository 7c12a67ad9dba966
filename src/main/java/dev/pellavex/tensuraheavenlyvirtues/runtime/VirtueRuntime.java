/*
 * Keeps one per-server registry of Heavenly Virtue state for living entities: skill state, timed
 * effects cast by one entity on another, scheduled jobs, and the derived stat modifiers. Callers
 * go through get(...), then refresh, effect or cast. Each change to an entity's effects ends in
 * updateModifiers, which recomputes regeneration, speed, presence and suppression values from the
 * skill's own values plus the strongest valid effect on that entity. The sourced and sourceCounts
 * maps record which caster applied what to whom, so a caster's effects can be revoked when a
 * feature turns off, a virtue is removed or the caster leaves. prune drops an entity's state once
 * nothing keeps it alive.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.skill.HeavenlyVirtueSkill;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualStyle;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class VirtueRuntime {
    /**
     * One runtime per server, created lazily by get(MinecraftServer); weak keys let a discarded
     * server object be collected even if stop is never called.
     */
    private static final Map<MinecraftServer, VirtueRuntime> SERVERS = new WeakHashMap<>();
    private final MinecraftServer server;
    /**
     * Per-entity state keyed by UUID, created on demand by state(owner) and dropped by remove or
     * prune.
     */
    private final Map<UUID, VirtueState> states = new HashMap<>();
    /**
     * Per dimension, the UUIDs of owners whose EMPATHIC_RESONANCE is active; refresh and remove
     * delete emptied sets, so hasResonance can simply test for the key.
     */
    private final Map<ResourceKey<Level>, Set<UUID>> resonance = new HashMap<>();
    /**
     * One effect a caster placed on a target; healed marks a BENEVOLENT_SOUL healed-ally
     * protection, which lives in healedProtections rather than effects, so removal must take the
     * other path.
     */
    private record Applied(LivingEntity target, Feature feature, boolean healed) {}
    /**
     * Per caster UUID, every Applied they currently hold on any target, used to revoke their
     * effects when a feature deactivates or they leave.
     */
    private final Map<UUID, Set<Applied>> sourced = new HashMap<>();
    /**
     * Per caster and feature, how many Applied entries sourced holds; track and untrack keep it in
     * step with sourced so mayTrack can enforce EFFECT_TARGET_LIMIT without scanning.
     */
    private final Map<UUID, Map<Feature, Integer>> sourceCounts = new HashMap<>();
    private final DueScheduler scheduler = new DueScheduler();

    public final VirtueVisuals visuals = new VirtueVisuals(this);
    public final BattleFields fields = new BattleFields(this);
    public final BondService bonds = new BondService(this);
    public final FriendService friends = new FriendService(this);

    private VirtueRuntime(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Resolves the runtime from an entity's level; calling this on a client-side entity throws,
     * while peek returns null instead and never creates a runtime.
     */
    public static VirtueRuntime get(LivingEntity owner) {
        if (owner.level() instanceof ServerLevel level) return get(level.getServer());
        throw new IllegalStateException("Virtue runtime is server-only");
    }

    public static VirtueRuntime get(MinecraftServer server) {
        return SERVERS.computeIfAbsent(server, VirtueRuntime::new);
    }

    public static VirtueRuntime peek(LivingEntity owner) {
        return owner.level() instanceof ServerLevel level ? SERVERS.get(level.getServer()) : null;
    }

    /**
     * The runtime leaves SERVERS first, so lookups during teardown won't find it. states is copied
     * because remove deletes entries from it while looping. Clearing the scheduler afterward drops
     * any jobs those removals left behind.
     */
    public static void stop(MinecraftServer server) {
        VirtueRuntime runtime = SERVERS.remove(server);
        if (runtime != null) {
            for (VirtueState state : List.copyOf(runtime.states.values())) runtime.remove(state.owner);
            runtime.scheduler.clear();
        }
    }

    public MinecraftServer server() { return server; }
    /**
     * Game time of the overworld is the shared clock for all dimensions, so expiries and timers
     * compare equally wherever the entity is.
     */
    public long now() { return server.overworld().getGameTime(); }
    public VirtueState state(LivingEntity owner) { return states.computeIfAbsent(owner.getUUID(), id -> new VirtueState(owner)); }
    public VirtueState find(LivingEntity owner) { return owner == null ? null : states.get(owner.getUUID()); }
    public int stateCount() { return states.size(); }
    public int jobCount() { return scheduler.size(); }

    /**
     * Runs due jobs, at most JOBS_PER_TICK per call; jobs beyond that limit wait for a later tick.
     */
    public void tick() { scheduler.run(now(), Config.JOBS_PER_TICK.get()); }

    /**
     * Jobs are keyed by owner UUID plus a path string, so cancel(owner, path) can address one job.
     * The due time is clamped to at least the next tick: a due of now-5 becomes now+1, so a job
     * never runs in the tick that scheduled it.
     */
    public void schedule(LivingEntity owner, String path, long due, Runnable action) {
        scheduler.schedule(new DueScheduler.Key(owner.getUUID(), path), Math.max(now() + 1, due), action);
    }

    public void cancel(LivingEntity owner, String path) { scheduler.cancel(new DueScheduler.Key(owner.getUUID(), path)); }

    public boolean cast(LivingEntity owner, ManasSkillInstance instance, Feature feature) {
        return SkillActions.cast(this, owner, instance, feature);
    }

    public boolean cast(LivingEntity owner, HeavenlyVirtueSkill skill, ManasSkillInstance instance, int action) {
        return cast(owner, instance, skill.mode(action));
    }

    /**
     * Re-derives everything that depends on which features are active: movement tracking,
     * resonance membership, revocation of this owner's effects on others, modifiers, visuals and
     * the passive pulse. Only server-side, living owners are handled.
     */
    public void refresh(LivingEntity owner) {
        if (owner.level().isClientSide || !owner.isAlive()) return;
        VirtueState state = state(owner);
        state.movementTracked = SkillAccess.active(owner, Feature.RELENTLESS_EFFORT) || SkillAccess.active(owner, Feature.TIRELESS_BODY);
        // A set is created on demand and removed again below if it stays empty, keeping the
        // no-empty-sets rule that hasResonance relies on.
        Set<UUID> resonant = resonance.computeIfAbsent(owner.level().dimension(), ignored -> new HashSet<>());
        if (SkillAccess.active(owner, Feature.EMPATHIC_RESONANCE)) resonant.add(owner.getUUID());
        else resonant.remove(owner.getUUID());
        if (resonant.isEmpty()) resonance.remove(owner.level().dimension());
        // A copy is iterated because removeEffect and removeHealedProtection call untrack, which
        // mutates and may delete this caster's set.
        for (Applied entry : Set.copyOf(sourced.getOrDefault(owner.getUUID(), Set.of()))) {
            if (!SkillAccess.active(owner, entry.feature)) {
                if (entry.healed) removeHealedProtection(entry.target, owner.getUUID());
                else removeEffect(entry.target, entry.feature, owner.getUUID());
            }
        }
        updateModifiers(owner);
        visuals.state(owner);
        // The pulse runs 20 ticks after each refresh while any passive value needs it, and is
        // cancelled as soon as none does.
        if (needsPulse(owner)) schedule(owner, "passive-pulse", now() + 20, () -> pulse(owner));
        else cancel(owner, "passive-pulse");
    }

    /**
     * Because && binds tighter than ||, the two UNBROKEN_SPIRIT values form one term: both the
     * health threshold and the damage reduction must be positive for that feature alone to require
     * the pulse.
     */
    private boolean needsPulse(LivingEntity owner) {
        return SkillAccess.value(owner, Feature.BENEVOLENT_SOUL, "allyRegenerationBonusPercent") > 0
                || SkillAccess.value(owner, Feature.BENEVOLENT_WILL, "allyDamageBonusPercent") > 0
                || SkillAccess.value(owner, Feature.BENEVOLENT_WILL, "soloDamageBonusPercent") > 0
                || SkillAccess.value(owner, Feature.BENEVOLENT_WILL, "soloProtectionPercent") > 0
                || SkillAccess.value(owner, Feature.RADIANT_EXISTENCE, "healthHealingPercent") > 0
                || SkillAccess.value(owner, Feature.RADIANT_EXISTENCE, "spiritualHealingPercent") > 0
                || SkillAccess.value(owner, Feature.TIRELESS_BODY, "regenerationBonusPercent") > 0
                || SkillAccess.value(owner, Feature.UNBROKEN_SPIRIT, "healthThresholdPercent") > 0
                && SkillAccess.value(owner, Feature.UNBROKEN_SPIRIT, "damageReductionPercent") > 0;
    }

    /**
     * Full teardown of an owner, both as caster and as target: resonance, effects they gave
     * others, jobs, fields, bonds, friends and the Temperance and Humility toggles saved on the
     * skill tags.
     */
    public void remove(LivingEntity owner) {
        visuals.remove(owner);
        // Every dimension's set is scanned, not just the current one, since the owner may have
        // joined resonance in another dimension; sets left empty are dropped.
        resonance.values().removeIf(set -> { set.remove(owner.getUUID()); return set.isEmpty(); });
        for (Applied applied : Set.copyOf(sourced.getOrDefault(owner.getUUID(), Set.of()))) {
            if (applied.healed) removeHealedProtection(applied.target, owner.getUUID());
            else removeEffect(applied.target, applied.feature, owner.getUUID());
        }
        // Both tracking maps are cleared outright in case the loop above left entries that untrack
        // did not match.
        sourced.remove(owner.getUUID());
        sourceCounts.remove(owner.getUUID());
        scheduler.cancelOwner(owner.getUUID());
        fields.removeOwner(owner);
        bonds.remove(owner);
        friends.logout(owner.getUUID());
        // Once the state is gone, effects that others placed on this owner are untracked from
        // their casters, so each caster's per-feature count drops and frees room under
        // EFFECT_TARGET_LIMIT.
        VirtueState state = states.remove(owner.getUUID());
        if (state != null) {
            state.effects.forEach((feature, values) -> values.keySet().forEach(caster -> untrack(caster, new Applied(owner, feature, false))));
            state.healedProtections.keySet().forEach(caster -> untrack(caster, new Applied(owner, Feature.BENEVOLENT_SOUL, true)));
            state.modifiers.clear();
        }
        // The equilibrium and mercy toggles are stored in the skill instance tags; removing them
        // and marking the instance dirty stops them from surviving the teardown.
        for (Virtue virtue : new Virtue[]{Virtue.TEMPERANCE, Virtue.HUMILITY}) {
            ManasSkillInstance instance = SkillAccess.instance(owner, virtue);
            if (instance != null) {
                instance.getOrCreateTag().remove(virtue == Virtue.TEMPERANCE ? "absolute_equilibrium" : "mercy_enabled");
                instance.markDirty();
            }
        }
        // Called a second time because the teardown above can rebuild visual state, for example
        // removeEffect on the owner's own effect calls updateModifiers, which calls visuals.state.
        visuals.remove(owner);
    }

    /**
     * Strips one virtue from an owner: its effects on others, its effects on the owner, its fields
     * and jobs, its counters and saved toggles. Owners with no state are ignored.
     */
    public void removeSkill(LivingEntity owner, Virtue virtue) {
        VirtueState state = find(owner);
        if (state == null) return;
        for (Applied entry : Set.copyOf(sourced.getOrDefault(owner.getUUID(), Set.of()))) {
            if (entry.feature.virtue() != virtue) continue;
            if (entry.healed) removeHealedProtection(entry.target, owner.getUUID());
            else removeEffect(entry.target, entry.feature, owner.getUUID());
        }
        // For each feature of this virtue, the owner's self-cast effect, its field and the job
        // named after the feature path are cleared.
        for (Feature feature : Feature.values()) {
            if (feature.virtue() == virtue) {
                removeEffect(owner, feature, owner.getUUID());
                fields.remove(owner, feature);
                cancel(owner, feature.path());
            }
        }
        if (virtue == Virtue.TEMPERANCE) {
            state.equilibrium = false;
            state.mp.clear();
            state.ap.clear();
            cancel(owner, "energy-expiry");
        }
        if (virtue == Virtue.PATIENCE) {
            state.resolve = 0;
            state.counterReserve = 0;
            cancel(owner, "resolve");
        }
        if (virtue == Virtue.DILIGENCE) {
            state.momentum = 0;
            state.momentumTargets.clear();
            cancel(owner, "momentum");
        }
        if (virtue == Virtue.HUMILITY) state.mercy = false;
        if (virtue == Virtue.KINDNESS || virtue == Virtue.CHARITY) bonds.removeOwned(owner, virtue);
        ManasSkillInstance instance = SkillAccess.instance(owner, virtue);
        if (instance != null && (virtue == Virtue.TEMPERANCE || virtue == Virtue.HUMILITY)) {
            instance.getOrCreateTag().remove(virtue == Virtue.TEMPERANCE ? "absolute_equilibrium" : "mercy_enabled");
            instance.markDirty();
        }
        // If another virtue is still present, refresh rebuilds the derived state. Otherwise the
        // passive parts are shut down directly and prune may drop the state.
        boolean hasRemaining = false;
        for (Virtue remaining : Virtue.values()) {
            if (SkillAccess.instance(owner, remaining) != null) { hasRemaining = true; break; }
        }
        if (hasRemaining) {
            refresh(owner);
        } else {
            resonance.values().removeIf(set -> { set.remove(owner.getUUID()); return set.isEmpty(); });
            state.movementTracked = false;
            cancel(owner, "passive-pulse");
            updateModifiers(owner);
            prune(owner);
        }
        visuals.removeSkill(owner, virtue);
    }

    /**
     * Equilibrium counts only when toggled on, past its disruption time and with
     * ABSOLUTE_EQUILIBRIUM still active; a disruption until tick 500 keeps this false through tick
     * 499.
     */
    public boolean balanced(LivingEntity owner) {
        VirtueState state = find(owner);
        return state != null && state.equilibrium && now() >= state.equilibriumDisrupted && SkillAccess.active(owner, Feature.ABSOLUTE_EQUILIBRIUM);
    }

    public boolean hasResonance(LivingEntity owner) { return resonance.containsKey(owner.level().dimension()); }

    /**
     * Moving means a qualifying movement was seen within the last 20 ticks, per the window
     * movement() sets.
     */
    public boolean moving(LivingEntity owner) {
        VirtueState state = find(owner);
        return state != null && now() < state.movementUntil;
    }

    /**
     * Records movement only for owners with RELENTLESS_EFFORT or TIRELESS_BODY active. A
     * configured threshold of 0 falls back to 0.02 blocks. A step over 2.0 blocks of horizontal
     * distance, or any movement while riding, is ignored.
     */
    public void movement(LivingEntity owner, Vec3 from) {
        if (!SkillAccess.active(owner, Feature.RELENTLESS_EFFORT) && !SkillAccess.active(owner, Feature.TIRELESS_BODY)) return;
        double distance = owner.position().subtract(from).horizontalDistance();
        double threshold = SkillAccess.value(owner, Feature.RELENTLESS_EFFORT, "movementThreshold");
        if (threshold == 0) threshold = 0.02;
        if (distance < threshold || distance > 2.0 || owner.isPassenger()) return;
        VirtueState state = state(owner);
        boolean wasMoving = moving(owner);
        // Each qualifying step extends the window to 20 ticks from now. Modifiers are rebuilt only
        // on entering the moving state; leaving it is picked up by the next updateModifiers call,
        // such as the passive pulse.
        state.lastMovement = now(); state.movementUntil = now() + 20;
        if (!wasMoving) updateModifiers(owner);
    }

    /**
     * Shorthand for an effect with no center, which valid() treats as having no range limit.
     */
    public void effect(LivingEntity target, LivingEntity caster, ManasSkillInstance instance, Feature feature, long expiry, double power) {
        effect(target, caster, instance, feature, expiry, power, null, 0);
    }

    /**
     * Places or refreshes the effect of one caster on a target. It is rejected when the feature is
     * disabled, already expired, over the caster's per-feature target limit, or when the target
     * already holds AREA_TARGET_LIMIT other casters of this feature. A caster that is already
     * present always refreshes its own entry.
     */
    public void effect(LivingEntity target, LivingEntity caster, ManasSkillInstance instance, Feature feature, long expiry, double power, Vec3 center, double radius) {
        if (!Config.featureEnabled(feature) || expiry <= now()) return;
        Applied tracked = new Applied(target, feature, false);
        if (!mayTrack(caster.getUUID(), tracked)) return;
        Map<UUID, VirtueState.Effect> values = state(target).effects.computeIfAbsent(feature, ignored -> new HashMap<>());
        if (values.size() >= Config.AREA_TARGET_LIMIT.get() && !values.containsKey(caster.getUUID())) return;
        // Mastery is sampled now and stored with the effect, so it reflects the caster at the time
        // of application.
        values.put(caster.getUUID(), new VirtueState.Effect(feature, caster, instance, instance.isMastered(caster), expiry, power, center, radius));
        track(caster.getUUID(), tracked);
        // The expiry job key includes the caster's UUID, so each caster's copy of a feature on the
        // same target expires on its own.
        schedule(target, "effect/" + feature.path() + "/" + caster.getUUID(), expiry, () -> removeEffect(target, feature, caster.getUUID()));
        updateModifiers(target);
        visuals.effect(target, caster, feature, expiry, power, center);
    }

    /**
     * Removes one caster's copy of a feature from a target. It works even when nothing is stored,
     * since the visuals stop first and the missing state is then just skipped. Modifiers are
     * recomputed and the target pruned afterward.
     */
    public void removeEffect(LivingEntity target, Feature feature, UUID caster) {
        visuals.stopEffect(target, feature, caster);
        VirtueState state = find(target);
        if (state == null) return;
        Map<UUID, VirtueState.Effect> values = state.effects.get(feature);
        if (values != null) { values.remove(caster); if (values.isEmpty()) state.effects.remove(feature); }
        cancel(target, "effect/" + feature.path() + "/" + caster);
        untrack(caster, new Applied(target, feature, false));
        updateModifiers(target);
        prune(target);
    }

    /**
     * An effect counts only while both entities are alive and in the same level, it has not
     * expired, and the caster still has the feature active. Friendly features also need the target
     * to still be an ally. With a center, active features measure range from that fixed point,
     * while passive auras measure it from the caster's current position, so they follow the
     * caster.
     */
    public boolean valid(LivingEntity target, VirtueState.Effect effect) {
        return target.isAlive() && effect.expiry() > now()
                && effect.caster().isAlive() && !effect.caster().isRemoved()
                && effect.caster().level() == target.level()
                && SkillAccess.active(effect.caster(), effect.feature())
                && (!friendly(effect.feature()) || Targets.ally(effect.caster(), target))
                && (effect.center() == null || target.position().distanceToSqr(effect.feature().active() ? effect.center() : effect.caster().position()) <= effect.radius() * effect.radius())
                && (effect.feature() != Feature.MERCIFUL_ACCORD || !Targets.ally(effect.caster(), target)
                || state(effect.caster()).timers.getOrDefault("accord-active", 0L) > now());
    }

    /**
     * Features whose effects count only on allies of the caster.
     */
    private static boolean friendly(Feature feature) {
        return switch (feature) {
            case BENEVOLENT_SOUL, BENEVOLENT_WILL, RADIANT_EXISTENCE, SANCTUARY_COVENANT, IMMACULATE_DOMAIN, PURIFICATION, COLLECTIVE_MIRACLE, DAWNS_EMBRACE, LIGHT_OF_CELEBRATION -> true;
            default -> false;
        };
    }

    /**
     * Returns the valid effect with the highest strictly positive value for the attribute; ties
     * keep the first one found, and if every value is 0 or less, null is returned. MERCIFUL_ACCORD
     * gives regeneration only from allied casters and every other attribute only from non-allied
     * ones. EQUILIBRIUM_FIELD suppression from an ally is ignored.
     */
    public VirtueState.Effect bestEffect(LivingEntity target, Feature feature, String attribute) {
        VirtueState state = find(target);
        if (state == null) return null;
        Map<UUID, VirtueState.Effect> values = state.effects.get(feature);
        if (values == null) return null;
        VirtueState.Effect best = null;
        double power = 0;
        for (VirtueState.Effect effect : values.values()) {
            if (feature == Feature.MERCIFUL_ACCORD && attribute.equals("regenerationBonusPercent") != Targets.ally(effect.caster(), target)) continue;
            if (feature == Feature.EQUILIBRIUM_FIELD && attribute.equals("buffSuppressionPercent") && Targets.ally(effect.caster(), target)) continue;
            if (valid(target, effect) && effect.value(attribute) > power) { best = effect; power = effect.value(attribute); }
        }
        return best;
    }

    public double best(LivingEntity target, Feature feature, String attribute) {
        VirtueState.Effect effect = bestEffect(target, feature, attribute);
        return effect == null ? 0 : effect.value(attribute);
    }

    public boolean hasEffect(LivingEntity target, Feature feature) {
        VirtueState state = find(target);
        if (state == null) return false;
        Map<UUID, VirtueState.Effect> values = state.effects.get(feature);
        return values != null && values.values().stream().anyMatch(effect -> valid(target, effect));
    }

    /**
     * Rebuilds all derived modifiers from the owner's own feature values plus the best valid
     * incoming effects. Dead owners and owners without state are skipped.
     */
    public void updateModifiers(LivingEntity owner) {
        VirtueState state = find(owner);
        if (state == null || !owner.isAlive()) return;
        // Percent bonuses add up: own soul regeneration 10 plus an ally's 5 gives 15, and 25 if
        // TIRELESS_BODY adds 10 while moving.
        double regen = SkillAccess.value(owner, Feature.BENEVOLENT_SOUL, "regenerationBonusPercent")
                + best(owner, Feature.BENEVOLENT_SOUL, "allyRegenerationBonusPercent")
                + SkillAccess.value(owner, Feature.CONTROLLED_METABOLISM, "regenerationBonusPercent")
                + bonds.regen(owner)
                + best(owner, Feature.MERCIFUL_ACCORD, "regenerationBonusPercent");
        if (moving(owner)) regen += SkillAccess.value(owner, Feature.TIRELESS_BODY, "regenerationBonusPercent");
        if (balanced(owner)) regen += SkillAccess.value(owner, Feature.ABSOLUTE_EQUILIBRIUM, "regenerationBonusPercent");
        // MP regeneration also gets the RADIANT_EXISTENCE bonuses, both the owner's own and the
        // best shared one; AP regeneration does not.
        double mp = regen + SkillAccess.value(owner, Feature.RADIANT_EXISTENCE, "regenerationBonusPercent")
                + best(owner, Feature.RADIANT_EXISTENCE, "regenerationBonusPercent");
        // MEASURED_FLOW multiplies the total and never drops below 1. With mp 25 and multiplier
        // 1.5, MP_REGEN becomes 1.25 × 1.5 − 1 = 0.875.
        double measured = Math.max(1.0, best(owner, Feature.MEASURED_FLOW, "regenerationMultiplier"));
        state.modifiers.apply("regeneration", VirtueModifiers.Stat.MP_REGEN, (1 + mp / 100) * measured - 1);
        state.modifiers.apply("regeneration", VirtueModifiers.Stat.AP_REGEN, (1 + regen / 100) * measured - 1);
        // Stacks from a deactivated feature are cleared here, so the speed values below never use
        // leftover momentum or resolve.
        if (!SkillAccess.active(owner, Feature.RELENTLESS_EFFORT)) { state.momentum = 0; state.momentumTargets.clear(); cancel(owner, "momentum"); }
        if (!SkillAccess.active(owner, Feature.UNBREAKABLE_RESOLVE)) { state.resolve = 0; cancel(owner, "resolve"); }
        // An incoming EQUILIBRIUM_FIELD scales movement and attack speed bonuses down: 40%
        // suppression leaves 0.6 of each.
        double motionFactor = 1 - best(owner, Feature.EQUILIBRIUM_FIELD, "buffSuppressionPercent") / 100.0;
        double motion = (state.momentum * SkillAccess.value(owner, Feature.RELENTLESS_EFFORT, "movementPerStackPercent")
                + best(owner, Feature.LIGHT_OF_CELEBRATION, "movementBonusPercent")
                + best(owner, Feature.VEIL_OF_HUMBLENESS, "movementBonusPercent")) * motionFactor;
        state.modifiers.apply("combat", VirtueModifiers.Stat.MOVEMENT, motion / 100.0);
        state.modifiers.apply("combat", VirtueModifiers.Stat.ATTACK_SPEED, (state.momentum * SkillAccess.value(owner, Feature.RELENTLESS_EFFORT, "attackSpeedPerStackPercent") + best(owner, Feature.PERFECT_EXECUTION, "attackSpeedBonusPercent")) / 100.0 * motionFactor);
        double concealment = Math.max(SkillAccess.value(owner, Feature.CONCEALED_EXISTENCE, "concealmentLevel"), best(owner, Feature.NAMELESS_EXISTENCE, "concealmentLevel"));
        double veilConcealment = best(owner, Feature.VEIL_OF_HUMBLENESS, "concealmentLevel");
        // While the veil-exposure timer runs, the veil's exposed concealment level is used instead
        // of its normal one.
        if (state.timers.getOrDefault("veil-exposure", 0L) > now()) veilConcealment = best(owner, Feature.VEIL_OF_HUMBLENESS, "exposedConcealmentLevel");
        state.modifiers.minimum("presence", VirtueModifiers.Stat.CONCEALMENT, Math.max(concealment, veilConcealment));
        state.modifiers.minimum("presence", VirtueModifiers.Stat.SENSE, SkillAccess.value(owner, Feature.TRUE_IDENTITY, "senseLevel"));
        state.modifiers.minimum("presence", VirtueModifiers.Stat.SENSE_RANGE, SkillAccess.value(owner, Feature.TRUE_IDENTITY, "range"));
        state.modifiers.minimum("presence", VirtueModifiers.Stat.ANALYSIS, SkillAccess.value(owner, Feature.TRUE_IDENTITY, "analysisLevel"));
        state.modifiers.minimum("presence", VirtueModifiers.Stat.ANALYSIS_RANGE, SkillAccess.value(owner, Feature.TRUE_IDENTITY, "range"));
        double egoAttackSuppression = best(owner, Feature.EGO_SUPPRESSION, "buffSuppressionPercent");
        double fieldAttackSuppression = best(owner, Feature.EQUILIBRIUM_FIELD, "buffSuppressionPercent");
        double maskAttackSuppression = best(owner, Feature.SHATTERED_MASK, "buffSuppressionPercent");
        // Suppression sources are combined multiplicatively, not added: 20% and 50% give 1 − 0.8 ×
        // 0.5 = 0.6. FINAL_EQUALITY replaces the result only when it is larger.
        // attackBuffSuppression uses the same formula.
        double attackSuppression = 1 - (1 - egoAttackSuppression / 100.0) * (1 - fieldAttackSuppression / 100.0) * (1 - maskAttackSuppression / 100.0);
        attackSuppression = Math.max(attackSuppression, best(owner, Feature.FINAL_EQUALITY, "buffSuppressionPercent") / 100.0);
        // The two harm resistances are combined the same way, so together they stay below 1 as
        // long as each is below 1.
        double harmResistance = 1 - (1 - SkillAccess.percent(owner, Feature.CALM_MIND, "harmResistancePercent"))
                * (1 - SkillAccess.percent(owner, Feature.UNBROKEN_SPIRIT, "harmResistancePercent"));
        BuffBridge.update(owner, state.modifiers, attackSuppression,
                best(owner, Feature.EQUILIBRIUM_FIELD, "buffSuppressionPercent") / 100.0,
                SkillAccess.percent(owner, Feature.CALM_MIND, "attackSlowResistancePercent"),
                best(owner, Feature.PERFECT_EXECUTION, "castingSlowResistancePercent") / 100.0,
                harmResistance);
        visuals.state(owner);
    }

    /**
     * Runs every 20 ticks while needsPulse holds. A dead or removed owner is torn down fully and
     * the pulse is not scheduled again.
     */
    private void pulse(LivingEntity owner) {
        if (!owner.isAlive() || owner.isRemoved()) { remove(owner); return; }
        VirtueState state = state(owner);
        // Regeneration-related mastery is granted only while either energy pool is below its
        // maximum, and TIRELESS_BODY only while moving. combatMastery also requires the combat
        // timer.
        if (EnergyService.current(owner, true) < EnergyService.maximum(owner, true) || EnergyService.current(owner, false) < EnergyService.maximum(owner, false)) {
            for (Feature mastery : new Feature[]{Feature.BENEVOLENT_SOUL, Feature.CONTROLLED_METABOLISM, Feature.TIRELESS_BODY, Feature.RADIANT_EXISTENCE}) {
                if (mastery != Feature.TIRELESS_BODY || moving(owner)) combatMastery(owner, mastery);
            }
        }
        if (SkillAccess.active(owner, Feature.BENEVOLENT_SOUL)) aura(owner, Feature.BENEVOLENT_SOUL, 1.0);
        if (SkillAccess.active(owner, Feature.BENEVOLENT_WILL)) {
            List<LivingEntity> allies = Targets.near(owner, owner.position(), SkillAccess.value(owner, Feature.BENEVOLENT_WILL, "radius"),
                    candidate -> candidate != owner && Targets.ally(owner, candidate));
            state.alone = allies.isEmpty();
            ManasSkillInstance instance = SkillAccess.instance(owner, Virtue.KINDNESS);
            // Aura effects last 21 ticks, one more than the pulse interval, so each pulse renews
            // them before they lapse.
            for (LivingEntity ally : allies) effect(ally, owner, instance, Feature.BENEVOLENT_WILL, now() + 21, 1.0, owner.position(), SkillAccess.value(owner, Feature.BENEVOLENT_WILL, "radius"));
        }
        if (SkillAccess.active(owner, Feature.RADIANT_EXISTENCE)) {
            radiantHealing(owner);
            if (SkillAccess.mastered(owner, Feature.RADIANT_EXISTENCE)) {
                double power = SkillAccess.percent(owner, Feature.RADIANT_EXISTENCE, "allyScalePercent");
                // A mastered RADIANT_EXISTENCE also heals each nearby ally. Their own radiant-heal
                // cooldown limits them to one radiant heal per 20 ticks, whichever source triggers
                // it.
                for (LivingEntity ally : aura(owner, Feature.RADIANT_EXISTENCE, power)) radiantHealing(ally);
            }
        }
        CombatRules.lowHealth(this, owner);
        updateModifiers(owner);
        if (needsPulse(owner)) schedule(owner, "passive-pulse", now() + 20, () -> pulse(owner));
    }

    /**
     * Gives every nearby ally the feature at the given power, centred on the owner, and returns
     * the allies found, even if a limit in effect() rejected some of them.
     */
    private List<LivingEntity> aura(LivingEntity owner, Feature feature, double power) {
        double radius = SkillAccess.value(owner, feature, "radius");
        List<LivingEntity> allies = Targets.near(owner, owner.position(), radius, candidate -> candidate != owner && Targets.ally(owner, candidate));
        ManasSkillInstance instance = SkillAccess.instance(owner, feature.virtue());
        for (LivingEntity ally : allies) effect(ally, owner, instance, feature, now() + 21, power, owner.position(), radius);
        return allies;
    }

    /**
     * SkillAccess.percent is used as a fraction here: 40 max health × 0.05 × power 1 heals 2.
     */
    public void healPercent(LivingEntity caster, LivingEntity target, Feature feature, double power) {
        HealingService.heal(target,
                target.getMaxHealth() * SkillAccess.percent(caster, feature, "healthHealingPercent") * power,
                HealingService.maxSpiritualHealth(target) * SkillAccess.percent(caster, feature, "spiritualHealingPercent") * power,
                caster, false);
    }

    /**
     * Heals the owner once per 20 ticks. For health and spiritual healing separately, it uses the
     * larger of the owner's own percent and the best shared percent, and credits whichever caster
     * supplied it. Each heal call restores one pool and passes 0 for the other.
     */
    private void radiantHealing(LivingEntity owner) {
        VirtueState state = state(owner);
        Feature feature = Feature.RADIANT_EXISTENCE;
        if (state.timers.getOrDefault("radiant-heal", 0L) > now()) return;
        state.timers.put("radiant-heal", now() + 20);
        for (String attribute : new String[]{"healthHealingPercent", "spiritualHealingPercent"}) {
            double percent = SkillAccess.value(owner, feature, attribute);
            LivingEntity caster = owner;
            VirtueState.Effect shared = bestEffect(owner, feature, attribute);
            if (shared != null && shared.value(attribute) > percent) { percent = shared.value(attribute); caster = shared.caster(); }
            HealingService.heal(owner, attribute.equals("healthHealingPercent") ? owner.getMaxHealth() * percent / 100 : 0,
                    attribute.equals("spiritualHealingPercent") ? HealingService.maxSpiritualHealth(owner) * percent / 100 : 0,
                    caster, false);
        }
    }

    /**
     * Spreads healing through bonds and grants mastery to the healer. BENEVOLENT_SOUL mastery
     * comes only from healing someone else.
     */
    public void onHealed(LivingEntity target, LivingEntity caster, double health, double spiritual) {
        bonds.shareHealing(target, caster, health, spiritual);
        if (caster != null) {
            combatMastery(caster, Feature.RADIANT_EXISTENCE);
            if (caster != target) combatMastery(caster, Feature.BENEVOLENT_SOUL);
        }
    }

    /**
     * Adapter that routes a single healed amount into the health or spiritual slot.
     */
    public void onHealed(LivingEntity target, double actual, boolean spiritual, LivingEntity caster) {
        onHealed(target, caster, spiritual ? 0 : actual, spiritual ? actual : 0);
    }

    /**
     * Helping an ally within SELFLESS_PROTECTION range gives the caster a self-effect for the
     * configured duration.
     */
    public void helped(LivingEntity caster, LivingEntity target) {
        if (caster == null || caster == target || !Targets.ally(caster, target)) return;
        if (SkillAccess.active(caster, Feature.SELFLESS_PROTECTION) && caster.distanceToSqr(target) <= Math.pow(SkillAccess.value(caster, Feature.SELFLESS_PROTECTION, "range"), 2)) {
            effect(caster, caster, SkillAccess.instance(caster, Virtue.CHARITY), Feature.SELFLESS_PROTECTION, now() + Config.ticks(SkillAccess.value(caster, Feature.SELFLESS_PROTECTION, "durationSeconds")), 1.0);
        }
    }

    /**
     * Gives an ally healed by a caster with mastered, active BENEVOLENT_SOUL a timed protection.
     * It is stored in healedProtections, apart from normal effects, and obeys the same per-caster
     * and per-target limits as effect(). A duration that rounds to 0 ticks adds nothing.
     */
    public void healedAlly(LivingEntity caster, LivingEntity ally) {
        if (caster == null || caster == ally || !Targets.ally(caster, ally) || !SkillAccess.mastered(caster, Feature.BENEVOLENT_SOUL)
                || !SkillAccess.active(caster, Feature.BENEVOLENT_SOUL)) return;
        long expiry = now() + Config.ticks(SkillAccess.value(caster, Feature.BENEVOLENT_SOUL, "protectionDurationSeconds"));
        if (expiry <= now()) return;
        Applied tracked = new Applied(ally, Feature.BENEVOLENT_SOUL, true);
        if (!mayTrack(caster.getUUID(), tracked)) return;
        Map<UUID, VirtueState.Effect> values = state(ally).healedProtections;
        if (values.size() >= Config.AREA_TARGET_LIMIT.get() && !values.containsKey(caster.getUUID())) return;
        values.put(caster.getUUID(), new VirtueState.Effect(Feature.BENEVOLENT_SOUL, caster, SkillAccess.instance(caster, Virtue.CHARITY), true, expiry, 1.0, null, 0));
        track(caster.getUUID(), tracked);
        visuals.start(caster, ally, Feature.BENEVOLENT_SOUL, VisualStyle.SHIELD,
                ally.getBoundingBox().getCenter(), 0.8, 1.0, expiry, false);
        schedule(ally, "healed/" + caster.getUUID(), expiry, () -> removeHealedProtection(ally, caster.getUUID()));
    }

    private void removeHealedProtection(LivingEntity ally, UUID caster) {
        visuals.stopOwned(caster, ally.getUUID(), Feature.BENEVOLENT_SOUL, VisualStyle.SHIELD);
        VirtueState state = find(ally);
        if (state != null) state.healedProtections.remove(caster);
        cancel(ally, "healed/" + caster);
        untrack(caster, new Applied(ally, Feature.BENEVOLENT_SOUL, true));
        prune(ally);
    }

    /**
     * Returns the highest healedAllyProtectionPercent among valid protections. Because
     * BENEVOLENT_SOUL is friendly, a protection stops counting once its caster is no longer an
     * ally.
     */
    public double healedProtection(LivingEntity owner) {
        VirtueState state = find(owner);
        if (state == null) return 0;
        double best = 0;
        for (VirtueState.Effect effect : state.healedProtections.values()) {
            if (valid(owner, effect)) best = Math.max(best, effect.value("healedAllyProtectionPercent"));
        }
        return best;
    }

    /**
     * Re-applying to a pair already tracked is always allowed, so refreshes never hit the limit.
     * Otherwise the caster must be below EFFECT_TARGET_LIMIT for that feature: with a limit of 8
     * and 8 targets, a ninth target is refused.
     */
    private boolean mayTrack(UUID caster, Applied applied) {
        return sourced.getOrDefault(caster, Set.of()).contains(applied)
                || sourceCounts.getOrDefault(caster, Map.of()).getOrDefault(applied.feature, 0) < Config.EFFECT_TARGET_LIMIT.get();
    }

    private void track(UUID caster, Applied applied) {
        // The count goes up only when the entry is new, which keeps each per-feature count equal
        // to the matching entries in sourced.
        if (sourced.computeIfAbsent(caster, ignored -> new HashSet<>()).add(applied)) {
            sourceCounts.computeIfAbsent(caster, ignored -> new EnumMap<>(Feature.class)).merge(applied.feature, 1, Integer::sum);
        }
    }

    private void untrack(UUID caster, Applied applied) {
        Set<Applied> values = sourced.get(caster);
        if (values != null && values.remove(applied)) {
            Map<Feature, Integer> counts = sourceCounts.get(caster);
            if (counts != null) {
                // A missing count is treated as 1, so it drops to 0 and is removed rather than
                // going negative. Empty maps and sets are deleted so no empty entries remain.
                int next = counts.getOrDefault(applied.feature, 1) - 1;
                if (next <= 0) counts.remove(applied.feature); else counts.put(applied.feature, next);
                if (counts.isEmpty()) sourceCounts.remove(caster);
            }
            if (values.isEmpty()) sourced.remove(caster);
        }
    }

    /**
     * Grants one mastery point while the feature is active and the virtue is not yet mastered. The
     * cooldown key uses the virtue's path, so all features of one virtue share one interval, never
     * shorter than 1 tick.
     */
    public void passiveMastery(LivingEntity owner, Feature feature) {
        if (!SkillAccess.active(owner, feature)) return;
        VirtueState state = state(owner);
        long next = state.timers.getOrDefault("passive-mastery/" + feature.virtue().path(), 0L);
        if (now() < next) return;
        ManasSkillInstance instance = SkillAccess.instance(owner, feature.virtue());
        if (instance == null || instance.isMastered(owner)) return;
        instance.addMasteryPoint(owner);
        state.timers.put("passive-mastery/" + feature.virtue().path(), now() + Math.max(1, Config.ticks(Config.PASSIVE_MASTERY_INTERVAL.get())));
    }

    /**
     * Mastery through this path is granted only while the owner's combat timer is in the future.
     */
    public void combatMastery(LivingEntity owner, Feature feature) {
        VirtueState state = find(owner);
        if (state != null && state.timers.getOrDefault("combat", 0L) > now()) passiveMastery(owner, feature);
    }

    public void expireEnergy(LivingEntity owner) {
        VirtueState state = find(owner);
        if (state != null) { state.mp.available(now()); state.ap.available(now()); prune(owner); }
    }

    public void releaseTransientState(LivingEntity owner) { prune(owner); }

    /**
     * Keeps the state while anything still depends on it: effects, protections, equilibrium,
     * available energy, bonds, any scheduled job, or any virtue skill. A pending effect-expiry job
     * therefore keeps the state until it runs.
     */
    private void prune(LivingEntity owner) {
        VirtueState state = find(owner);
        if (state == null || !state.effects.isEmpty() || !state.healedProtections.isEmpty() || state.equilibrium
                || state.mp.available(now()) > 0 || state.ap.available(now()) > 0
                || bonds.related(owner) || scheduler.hasOwner(owner.getUUID())) {
            return;
        }
        for (Virtue virtue : Virtue.values()) if (SkillAccess.instance(owner, virtue) != null) return;
        state.modifiers.clear();
        states.remove(owner.getUUID());
        visuals.remove(owner);
    }

    public double attackBuffSuppression(LivingEntity owner) {
        double merged = 1 - (1 - best(owner, Feature.EGO_SUPPRESSION, "buffSuppressionPercent") / 100)
                * (1 - best(owner, Feature.EQUILIBRIUM_FIELD, "buffSuppressionPercent") / 100)
                * (1 - best(owner, Feature.SHATTERED_MASK, "buffSuppressionPercent") / 100);
        return Math.max(merged, best(owner, Feature.FINAL_EQUALITY, "buffSuppressionPercent") / 100);
    }

    /**
     * Counts kinds of temporary buffs, not their strength: each counter above zero and each
     * feature with at least one valid effect adds 1.
     */
    public int temporaryBuffCount(LivingEntity owner) {
        int count = 0; VirtueState state = find(owner);
        if (state != null) { if (state.resolve > 0) count++; if (state.momentum > 0) count++; if (state.nextBondAttack > 0) count++; }
        for (Feature feature : new Feature[]{Feature.MEASURED_FLOW, Feature.PERFECT_EXECUTION, Feature.DAWNS_EMBRACE, Feature.LIGHT_OF_CELEBRATION, Feature.BENEVOLENT_WILL, Feature.VEIL_OF_HUMBLENESS}) if (hasEffect(owner, feature)) count++;
        return count;
    }
}
