/*
 * Adjusts combat for entities that hold virtue state. `outgoing` scales an attacker's damage by
 * stacked and effect-based bonuses, then applies its penalties. `incoming` multiplies a victim's
 * damage by resistances and reductions clamped to a configured floor; Stillness and Abstinence
 * Barrier turn the blocked share into a counter reserve and MP, and bonds and Mercy can lower the
 * result further. `hit` runs after a hostile hit: it refreshes combat timers, grants Resolve and
 * Momentum stacks, schedules their decay through `decayResolve` and `decayMomentum`, and fires
 * follow-ups. All per-entity values live in `VirtueState` objects reached through `VirtueRuntime`,
 * while `miracle` keeps its cooldown in `VirtueSavedData`.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualStyle;

import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class CombatRules {
    private CombatRules() {}

    /**
     * Negative maximum EP counts as zero, so the EP comparisons for Equal Standing and Mercy never
     * see values below zero.
     */
    private static double ep(LivingEntity entity) { return Math.max(0, EnergyHelper.getMaxEP(entity)); }
    /**
     * Self-damage, ally damage and hits with no attacker are not hostile, and those paths skip
     * every virtue bonus and reduction.
     */
    public static boolean hostile(LivingEntity victim, LivingEntity attacker) { return attacker != null && attacker != victim && !Targets.ally(victim, attacker); }

    /**
     * The bonus is a sum of percentage points: per-stack values times Resolve and Momentum stacks,
     * plus the strongest active effect bonuses and the field bonus. For example, 3 Resolve stacks
     * at 5 per stack plus a 10-point Measured Flow bonus give 25, so damage 8 becomes 8 × 1.25 =
     * 10.
     */
    public static double outgoing(VirtueRuntime runtime, LivingEntity attacker, LivingEntity victim, DamageSource source, double damage) {
        // Damage that is not hostile or not positive passes through unchanged.
        if (!hostile(victim, attacker) || damage <= 0) return damage;
        VirtueState state = runtime.find(attacker);
        if (state == null) return damage;
        double bonus = SkillAccess.value(attacker, Feature.UNBREAKABLE_RESOLVE, "damagePerStackPercent") * (state == null ? 0 : state.resolve)
                + SkillAccess.value(attacker, Feature.RELENTLESS_EFFORT, "damagePerStackPercent") * (state == null ? 0 : state.momentum)
                + runtime.best(attacker, Feature.MEASURED_FLOW, "damageBonusPercent")
                + runtime.best(attacker, Feature.PERFECT_EXECUTION, "damageBonusPercent")
                + runtime.best(attacker, Feature.DAWNS_EMBRACE, "damageBonusPercent")
                + runtime.best(attacker, Feature.LIGHT_OF_CELEBRATION, "damageBonusPercent")
                + runtime.best(attacker, Feature.BENEVOLENT_WILL, "allyDamageBonusPercent")
                + runtime.fields.bonus(attacker);
        // The stored bond bonus counts only while the "bond-attack" timer is still running and the
        // linked attacker has a bond. It is skipped while ActionContext reports derived damage.
        if (!ActionContext.derivedDamage() && state != null && runtime.bonds.linked(attacker) && runtime.now() < state.timers.getOrDefault("bond-attack", 0L)) bonus += state.nextBondAttack;
        // Suppression scales every bonus summed so far: 0.5 turns 40 points into 20. The solo
        // Benevolent Will bonus added next is not suppressed.
        bonus *= (1 - runtime.attackBuffSuppression(attacker));
        if (SkillAccess.active(attacker, Feature.BENEVOLENT_WILL) && (state == null || state.alone)) bonus += SkillAccess.value(attacker, Feature.BENEVOLENT_WILL, "soloDamageBonusPercent");
        // A negative bonus total is clamped to zero, so the bonus step alone never lowers damage.
        // Any reduction comes from the multiplicative penalties below.
        double result = damage * (1 + Math.max(0, bonus) / 100.0);
        // SkillAccess.percent is used here as a fraction, while runtime.best values are percentage
        // points divided by 100. The Equal Standing penalty applies only when the victim has
        // strictly less EP than the attacker.
        if (ep(victim) < ep(attacker)) result *= 1 - SkillAccess.percent(attacker, Feature.EQUAL_STANDING, "weakTargetPenaltyPercent");
        // Ego Suppression weakens only physical attacks and Tensura magic.
        if (TensuraDamageHelper.isPhysicalAttack(source) || TensuraDamageHelper.isTensuraMagic(source)) {
            result *= 1 - runtime.best(attacker, Feature.EGO_SUPPRESSION, "damageReductionPercent") / 100.0;
        }
        // The Merciful Accord and Mercy weaknesses stack multiplicatively: 20 and 10 give 0.8 ×
        // 0.9 = 0.72 of the damage.
        result *= 1 - runtime.best(attacker, Feature.MERCIFUL_ACCORD, "attackWeaknessPercent") / 100.0;
        result *= 1 - runtime.best(attacker, Feature.MERCY, "attackWeaknessPercent") / 100.0;
        return Math.max(0, result);
    }

    /**
     * Each reduction is folded in as its own factor (1 − reduction), so 20% and 30% give 0.8 × 0.7
     * = 0.56 rather than 0.5. The spiritual flag picks which health pool the bond and Mercy steps
     * compare against.
     */
    public static double incoming(VirtueRuntime runtime, LivingEntity victim, LivingEntity attacker, DamageSource source, double damage, boolean spiritual) {
        // Non-positive or non-finite damage skips every reduction, and Math.max turns negative
        // values into zero.
        if (damage <= 0 || !Double.isFinite(damage)) return Math.max(0, damage);
        boolean hostile = hostile(victim, attacker);
        VirtueState state = runtime.find(victim);
        // Only one side needs virtue state for the reductions to run.
        if (state == null && runtime.find(attacker) == null) return damage;
        double multiplier = 1;
        TensuraDamageSource tensura = (TensuraDamageSource) source;
        // The status-harm resistances in this block do not apply to ultimate-skill sources.
        if (tensura.tensura$getSkillType() != Skill.SkillType.ULTIMATE) {
            // Fear and insanity are reduced by both Calm Mind and Unbroken Spirit, one after the
            // other.
            if (source.is(TensuraDamageTypes.FEAR) || source.is(TensuraDamageTypes.INSANITY)) multiplier *= 1 - SkillAccess.percent(victim, Feature.CALM_MIND, "harmResistancePercent");
            if (source.is(TensuraDamageTypes.FEAR) || source.is(TensuraDamageTypes.INSANITY) || source.is(TensuraDamageTypes.DROWSY_DEATH)) multiplier *= 1 - SkillAccess.percent(victim, Feature.UNBROKEN_SPIRIT, "harmResistancePercent");
            if (source.is(TensuraDamageTypes.BLOOD_DRAIN)) multiplier *= 1 - runtime.best(victim, Feature.IMMACULATE_DOMAIN, "drainResistancePercent") / 100.0;
        }
        // This mirrors the attacker-side penalty: the victim is protected only when the attacker
        // has strictly more EP.
        if (hostile && ep(attacker) > ep(victim)) multiplier *= 1 - SkillAccess.percent(victim, Feature.EQUAL_STANDING, "damageReductionPercent");
        // The Resolve reduction is stacks times the per-stack fraction, limited by the cap. For
        // example, 4 stacks × 0.05 = 0.2 against a cap of 0.15 multiplies by 0.85.
        if (state != null && state.resolve > 0) multiplier *= 1 - Math.min(SkillAccess.percent(victim, Feature.UNBREAKABLE_RESOLVE, "reductionCapPercent"), state.resolve * SkillAccess.percent(victim, Feature.UNBREAKABLE_RESOLVE, "reductionPerStackPercent"));
        if (SkillAccess.active(victim, Feature.BENEVOLENT_WILL) && (state == null || state.alone)) multiplier *= 1 - SkillAccess.percent(victim, Feature.BENEVOLENT_WILL, "soloProtectionPercent");
        for (Feature feature : List.of(
                Feature.SELFLESS_PROTECTION,
                Feature.SANCTUARY_COVENANT,
                Feature.PURIFICATION,
                Feature.COLLECTIVE_MIRACLE,
                Feature.END_OF_FURY,
                Feature.UNBROKEN_SPIRIT,
                Feature.MIRACLE_OF_EXISTENCE
        )) multiplier *= 1 - runtime.best(victim, feature, "damageReductionPercent") / 100.0;
        VirtueState.Effect equilibrium = runtime.bestEffect(victim, Feature.EQUILIBRIUM_FIELD, "damageReductionPercent");
        // Equilibrium Field protects the victim only when the victim is the caster of the
        // strongest effect.
        if (equilibrium != null && equilibrium.caster() == victim) multiplier *= 1 - equilibrium.value("damageReductionPercent") / 100.0;
        multiplier *= 1 - runtime.healedProtection(victim) / 100.0;
        // Lowest damage multiplier allowed by the configured reduction cap.
        double floor = 1 - Config.DAMAGE_REDUCTION_CAP.get() / 100.0;
        // With a configured cap of 80, the floor is 0.2. Clamping the multiplier before and after
        // Stillness measures how much Stillness actually blocked once the cap is respected.
        double beforeStillness = Math.max(floor, multiplier);
        multiplier *= 1 - runtime.best(victim, Feature.STILLNESS, "damageReductionPercent") / 100.0;
        double afterStillness = Math.max(floor, multiplier);
        // Stillness banks the damage it blocked. For example, damage 50 with 0.6 before and 0.4
        // after adds 10 to the reserve. The reserve is capped by the smaller of the Stillness and
        // Retribution limits, and every addition restarts its expiry.
        if (hostile && state != null && beforeStillness > afterStillness && Config.part(Feature.STILLNESS, "counterReserve")) {
            state.counterReserve = Math.min(
                    Math.min(SkillAccess.value(victim, Feature.STILLNESS, "maximumReserve"), SkillAccess.value(victim, Feature.RETRIBUTION, "maximumDamage")),
                    state.counterReserve + damage * (beforeStillness - afterStillness)
            );
            state.counterExpiry = runtime.now() + Config.ticks(SkillAccess.value(victim, Feature.STILLNESS, "reserveDurationSeconds"));
        }
        multiplier *= 1 - runtime.best(victim, Feature.ABSTINENCE_BARRIER, "damageReductionPercent") / 100.0;
        double afterBarrier = Math.max(floor, multiplier);
        // The Barrier's blocked share turns into MP: damage 50 taken from 0.4 down to 0.3 blocks
        // 5, which is then multiplied by mpPerBlockedDamage.
        if (hostile && afterStillness > afterBarrier) EnergyService.addReserve(victim, true, damage * (afterStillness - afterBarrier) * runtime.best(victim, Feature.ABSTINENCE_BARRIER, "mpPerBlockedDamage"));
        // The clamped multiplier is used, so total reduction never goes past the configured cap.
        double result = damage * afterBarrier;
        // Bonds receive the current health pool and the damage left above the floor-limited
        // minimum. For example, damage 100 with floor 0.2 and result 56 passes 36.
        if (hostile) result = runtime.bonds.protect(victim, result, spiritual ? HealingService.spiritualHealth(victim) : victim.getHealth(), Math.max(0, result - damage * floor));
        // When Mercy applies and the hit would take the whole pool, the damage is cut to leave 1.
        // Health 5 against damage 9 gives 4. Health below 1 gives 0.
        if (hostile && mercy(runtime, attacker, victim)) {
            double health = spiritual ? HealingService.spiritualHealth(victim) : victim.getHealth();
            if (health > 0 && result >= health) {
                result = Math.max(0, health - 1);
                // The spared victim receives a Mercy effect from the attacker's Humility skill
                // instance for the configured duration.
                runtime.effect(victim, attacker, SkillAccess.instance(attacker, Virtue.HUMILITY), Feature.MERCY, runtime.now() + Config.ticks(SkillAccess.value(attacker, Feature.MERCY, "durationSeconds")), 1);
                // With pacification enabled, a spared mob also drops its current target.
                if (victim instanceof Mob mob && Config.part(Feature.MERCY, "pacification")) mob.setTarget(null);
            }
        }
        return Math.max(0, result);
    }

    /**
     * Mercy needs the attacker's mercy toggle on, the skill active, its config part enabled, and a
     * victim that is not a boss. The attacker also needs at least epRatio times the victim's EP:
     * with a ratio of 2, an attacker with 1000 EP spares victims with 500 or less.
     */
    private static boolean mercy(VirtueRuntime runtime, LivingEntity attacker, LivingEntity victim) {
        VirtueState state = runtime.find(attacker);
        return state != null && state.mercy && SkillAccess.active(attacker, Feature.MERCY) && Config.part(Feature.MERCY, "mercy") && !Targets.boss(victim) && ep(attacker) >= ep(victim) * SkillAccess.value(attacker, Feature.MERCY, "epRatio");
    }

    /**
     * Defender-side updates always run. When derived is true, the method returns before any
     * attacker-side stacks, procs or follow-ups.
     */
    public static void hit(VirtueRuntime runtime, LivingEntity victim, LivingEntity attacker, DamageSource source, double damage, boolean derived) {
        if (damage <= 0 || !hostile(victim, attacker)) return;
        VirtueState defender = runtime.find(victim);
        VirtueState aggressor = runtime.find(attacker);
        if (defender == null && aggressor == null) return;
        // Each hostile hit opens a 200-tick "combat" window for both sides.
        if (defender != null) defender.timers.put("combat", runtime.now() + 200);
        if (aggressor != null) aggressor.timers.put("combat", runtime.now() + 200);
        if (defender != null && ep(attacker) > ep(victim)) runtime.passiveMastery(victim, Feature.EQUAL_STANDING);
        lowHealth(runtime, victim);
        if (defender != null && runtime.hasEffect(victim, Feature.MERCIFUL_ACCORD)) {
            Map<UUID, VirtueState.Effect> effects = defender.effects.get(Feature.MERCIFUL_ACCORD);
            // The effect values are copied before the loop because removeEffect changes the map.
            // An accord whose caster is no longer an ally of the victim is removed from both
            // sides, and the caster's "accord-active" timer is cleared.
            if (effects != null) for (VirtueState.Effect effect : List.copyOf(effects.values())) if (!Targets.ally(effect.caster(), victim)) {
                runtime.removeEffect(victim, Feature.MERCIFUL_ACCORD, effect.caster().getUUID());
                runtime.removeEffect(effect.caster(), Feature.MERCIFUL_ACCORD, effect.caster().getUUID());
                runtime.state(effect.caster()).timers.remove("accord-active");
            }
        }
        if (defender != null && SkillAccess.active(victim, Feature.UNBREAKABLE_RESOLVE) && SkillAccess.value(victim, Feature.UNBREAKABLE_RESOLVE, "maximumStacks") >= 1) {
            int interval = Math.max(1, Config.ticks(SkillAccess.value(victim, Feature.UNBREAKABLE_RESOLVE, "gainIntervalSeconds")));
            // Stack gains are throttled by the interval, but a defender with zero stacks always
            // gains one. For example, with an interval of 40, a last gain at 100 and a hit at 120,
            // nothing is gained unless Resolve is 0.
            if (runtime.now() >= defender.lastResolveHit + interval || defender.resolve == 0) {
                defender.resolve = Math.min((int) SkillAccess.value(victim, Feature.UNBREAKABLE_RESOLVE, "maximumStacks"), defender.resolve + 1);
                defender.lastResolveHit = runtime.now();
                runtime.passiveMastery(victim, Feature.UNBREAKABLE_RESOLVE);
            }
            defender.timers.put("resolve-damage", runtime.now());
            // Every qualifying hit records its time and schedules decay after the decay delay,
            // under the "resolve" key.
            runtime.schedule(victim, "resolve", runtime.now() + Math.max(1, Config.ticks(SkillAccess.value(victim, Feature.UNBREAKABLE_RESOLVE, "decayDelaySeconds"))), () -> decayResolve(runtime, victim));
        }
        if (defender != null) runtime.visuals.state(victim);
        // The rest of the method applies only to direct hits by an attacker that has virtue state.
        if (derived || aggressor == null) return;
        if (aggressor.alone && SkillAccess.value(attacker, Feature.BENEVOLENT_WILL, "soloDamageBonusPercent") > 0) runtime.passiveMastery(attacker, Feature.BENEVOLENT_WILL);
        VirtueState.Effect will = runtime.bestEffect(attacker, Feature.BENEVOLENT_WILL, "allyDamageBonusPercent");
        if (will != null) runtime.passiveMastery(will.caster(), Feature.BENEVOLENT_WILL);
        if (runtime.moving(attacker) && SkillAccess.active(attacker, Feature.RELENTLESS_EFFORT) && Config.part(Feature.RELENTLESS_EFFORT, "movement") && SkillAccess.value(attacker, Feature.RELENTLESS_EFFORT, "maximumStacks") >= 1) {
            int interval = Math.max(1, Config.ticks(SkillAccess.value(attacker, Feature.RELENTLESS_EFFORT, "gainIntervalSeconds")));
            int perTarget = Math.max(1, Config.ticks(SkillAccess.value(attacker, Feature.RELENTLESS_EFFORT, "sameTargetIntervalSeconds")));
            // Unseen targets default to a time far in the past that still leaves room for addition.
            long last = aggressor.momentumTargets.getOrDefault(victim.getUUID(), -4611686018427387904L);
            // Two throttles apply: the global gain interval and a per-target interval. With 20 and
            // 100, hitting the same target at 0 and 40 gains once, while a different target at 40
            // gains again.
            if (runtime.now() >= aggressor.lastMomentumHit + interval && runtime.now() >= last + perTarget) {
                aggressor.momentum = Math.min((int) SkillAccess.value(attacker, Feature.RELENTLESS_EFFORT, "maximumStacks"), aggressor.momentum + 1);
                aggressor.lastMomentumHit = runtime.now();
                // Targets whose per-target window has passed are pruned. The victim is then
                // recorded only while the map is under AREA_TARGET_LIMIT; an unrecorded victim is
                // limited by the global interval alone.
                aggressor.momentumTargets.entrySet().removeIf(entry -> entry.getValue() + perTarget < runtime.now());
                if (aggressor.momentumTargets.size() < Config.AREA_TARGET_LIMIT.get()) aggressor.momentumTargets.put(victim.getUUID(), runtime.now());
                runtime.passiveMastery(attacker, Feature.RELENTLESS_EFFORT);
                runtime.updateModifiers(attacker);
            }
            runtime.schedule(attacker, "momentum", runtime.now() + Math.max(1, Config.ticks(SkillAccess.value(attacker, Feature.RELENTLESS_EFFORT, "decayDelaySeconds"))), () -> decayMomentum(runtime, attacker));
        }
        // Any direct hit uses up the stored bond bonus and ends its timer.
        aggressor.nextBondAttack = 0;
        aggressor.timers.remove("bond-attack");
        runtime.bonds.attack(attacker);
        if (runtime.hasEffect(attacker, Feature.MEASURED_FLOW)) {
            int proc = (int) SkillAccess.value(attacker, Feature.MEASURED_FLOW, "attacksPerProc");
            // The counter is incremented before the modulo, so with 3 attacks per proc the
            // follow-up fires on the 3rd, 6th and so on. The counter advances only while Measured
            // Flow is active.
            if (proc > 0 && ++aggressor.measuredAttacks % proc == 0) DamageService.followUp(attacker, victim, SkillAccess.instance(attacker, Virtue.TEMPERANCE), Feature.MEASURED_FLOW, DamageService.Kind.MAGIC, SkillAccess.value(attacker, Feature.MEASURED_FLOW, "magicDamage"));
        }
        if (TensuraDamageHelper.isPhysicalAttack(source) && SkillAccess.active(attacker, Feature.SACRED_ESSENCE)) {
            // Undead, Tensura spiritual and holy-vulnerable entity types receive the vulnerable
            // holy damage value instead of the base one.
            boolean vulnerable = victim.getType().is(EntityTypeTags.UNDEAD)
                    || victim.getType().is(TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.parse("tensura:spiritual")))
                    || victim.getType().is(TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.parse("tensuraheavenlyvirtues:holy_vulnerable")));
            if (DamageService.followUp(attacker, victim, SkillAccess.instance(attacker, Virtue.CHASTITY), Feature.SACRED_ESSENCE, DamageService.Kind.HOLY, SkillAccess.value(attacker, Feature.SACRED_ESSENCE, vulnerable ? "vulnerableHolyDamage" : "holyDamage"))) runtime.passiveMastery(attacker, Feature.SACRED_ESSENCE);
            // The buff-shortening proc needs its cooldown expired, a random roll under the chance
            // fraction, and a successful shortenPositive. Only then does the cooldown restart.
            if (runtime.now() >= aggressor.timers.getOrDefault("sacred-proc", 0L) && attacker.getRandom().nextDouble() < SkillAccess.percent(attacker, Feature.SACRED_ESSENCE, "buffProcChancePercent") && BuffBridge.shortenPositive(victim, SkillAccess.value(attacker, Feature.SACRED_ESSENCE, "buffDurationReductionPercent"))) {
                aggressor.timers.put("sacred-proc", runtime.now() + Math.max(1, Config.ticks(SkillAccess.value(attacker, Feature.SACRED_ESSENCE, "procIntervalSeconds"))));
                runtime.passiveMastery(attacker, Feature.SACRED_ESSENCE);
            }
        }
        attacked(runtime, attacker, victim);
    }

    /**
     * Attacking breaks the attacker's concealment effects after every direct hostile hit.
     */
    private static void attacked(VirtueRuntime runtime, LivingEntity attacker, LivingEntity victim) {
        VirtueState state = runtime.state(attacker);
        if (runtime.hasEffect(attacker, Feature.NAMELESS_EXISTENCE)) {
            // Whether the attacker is unseen is checked before Nameless Existence is removed. The
            // bonus spiritual hit fires only if it was.
            boolean unseen = StealthRules.unseen(victim, attacker);
            runtime.removeEffect(attacker, Feature.NAMELESS_EXISTENCE, attacker.getUUID());
            if (unseen) DamageService.hit(attacker, victim, SkillAccess.instance(attacker, Virtue.MODESTY), Feature.NAMELESS_EXISTENCE, DamageService.Kind.SPIRITUAL, SkillAccess.value(attacker, Feature.NAMELESS_EXISTENCE, "spiritualDamage"), true);
        }
        if (runtime.hasEffect(attacker, Feature.VEIL_OF_HUMBLENESS)) {
            // An unmastered Veil ends on attack. A mastered Veil instead sets an exposure timer,
            // refreshing modifiers now and again when the timer expires.
            if (!SkillAccess.mastered(attacker, Feature.VEIL_OF_HUMBLENESS)) runtime.removeEffect(attacker, Feature.VEIL_OF_HUMBLENESS, attacker.getUUID());
            else {
                long expiry = runtime.now() + Config.ticks(SkillAccess.value(attacker, Feature.VEIL_OF_HUMBLENESS, "attackExposureSeconds"));
                state.timers.put("veil-exposure", expiry);
                runtime.updateModifiers(attacker);
                runtime.schedule(attacker, "veil-exposure", expiry, () -> runtime.updateModifiers(attacker));
            }
        }
    }

    /**
     * Each run removes one Resolve stack and schedules the next at the decay interval while stacks
     * remain. Losing the skill clears all stacks at once.
     */
    private static void decayResolve(VirtueRuntime runtime, LivingEntity owner) {
        VirtueState state = runtime.find(owner);
        if (state == null || state.resolve == 0) return;
        if (!SkillAccess.active(owner, Feature.UNBREAKABLE_RESOLVE)) { state.resolve = 0; return; }
        state.resolve--;
        runtime.updateModifiers(owner);
        if (state.resolve > 0) runtime.schedule(owner, "resolve", runtime.now() + Math.max(1, Config.ticks(SkillAccess.value(owner, Feature.UNBREAKABLE_RESOLVE, "decayIntervalSeconds"))), () -> decayResolve(runtime, owner));
    }

    /**
     * Momentum decays only after the decay delay since the attacker last moved, and not at all
     * while Perfect Execution suppression is 100 or more. For example, last movement at 500 and a
     * delay of 60 give ready = 560; a run at 540 retries at 560, and a suppressed run at 555
     * retries at max(575, 560) = 575.
     */
    private static void decayMomentum(VirtueRuntime runtime, LivingEntity owner) {
        VirtueState state = runtime.find(owner);
        if (state == null || state.momentum == 0) return;
        long ready = state.lastMovement + Config.ticks(SkillAccess.value(owner, Feature.RELENTLESS_EFFORT, "decayDelaySeconds"));
        if (runtime.now() < ready || runtime.best(owner, Feature.PERFECT_EXECUTION, "momentumDecaySuppressionPercent") >= 100) {
            runtime.schedule(owner, "momentum", Math.max(runtime.now() + 20, ready), () -> decayMomentum(runtime, owner));
            return;
        }
        state.momentum--;
        runtime.updateModifiers(owner);
        if (state.momentum > 0) runtime.schedule(owner, "momentum", runtime.now() + Math.max(1, Config.ticks(SkillAccess.value(owner, Feature.RELENTLESS_EFFORT, "decayIntervalSeconds"))), () -> decayMomentum(runtime, owner));
    }

    /**
     * Unbroken Spirit triggers once each time health drops below the threshold fraction. The
     * trigger re-arms only after a check that finds health above it, and it also respects a
     * cooldown. For example, with a threshold of 0.3 and max health 40, health 11 triggers.
     */
    public static void lowHealth(VirtueRuntime runtime, LivingEntity owner) {
        if (!SkillAccess.active(owner, Feature.UNBROKEN_SPIRIT) || !owner.isAlive()) return;
        VirtueState state = runtime.state(owner);
        double threshold = SkillAccess.percent(owner, Feature.UNBROKEN_SPIRIT, "healthThresholdPercent");
        double maximum = HealingService.maxSpiritualHealth(owner);
        // The spiritual pool is checked only when the owner has positive maximum spiritual health;
        // either pool being low is enough.
        boolean low = owner.getHealth() < owner.getMaxHealth() * threshold || maximum > 0 && HealingService.spiritualHealth(owner) < maximum * threshold;
        if (!low) { state.lowHealthArmed = true; return; }
        if (!state.lowHealthArmed || runtime.now() < state.lowHealthCooldown) return;
        state.lowHealthArmed = false;
        state.lowHealthCooldown = runtime.now() + Config.ticks(SkillAccess.value(owner, Feature.UNBROKEN_SPIRIT, "cooldownSeconds"));
        runtime.effect(owner, owner, SkillAccess.instance(owner, Virtue.JOY), Feature.UNBROKEN_SPIRIT, runtime.now() + Config.ticks(SkillAccess.value(owner, Feature.UNBROKEN_SPIRIT, "durationSeconds")), 1);
        runtime.combatMastery(owner, Feature.UNBROKEN_SPIRIT);
    }

    /**
     * Returns true only when the restore happened. It returns false on the client, for generic
     * kill damage, when the skill is inactive, during the "joy" cooldown, or when the restore
     * percent is not positive.
     */
    public static boolean miracle(LivingEntity owner, DamageSource source) {
        if (owner.level().isClientSide || source.is(DamageTypes.GENERIC_KILL) || !SkillAccess.active(owner, Feature.MIRACLE_OF_EXISTENCE)) return false;
        VirtueRuntime runtime = VirtueRuntime.get(owner);
        VirtueSavedData data = VirtueSavedData.get(runtime.server());
        if (data.deadline(owner.getUUID(), "joy") > runtime.now()) return false;
        double restored = SkillAccess.percent(owner, Feature.MIRACLE_OF_EXISTENCE, "restoredHealthPercent");
        if (restored <= 0) return false;
        // The cooldown deadline is written to saved data keyed by UUID before healing starts.
        data.deadline(owner.getUUID(), "joy", runtime.now() + Config.ticks(SkillAccess.value(owner, Feature.MIRACLE_OF_EXISTENCE, "cooldownSeconds")));
        // Both pools are restored to a fraction of their maximum, never below 1. For example, max
        // health 20 at 0.25 gives 5.
        owner.setHealth((float) Math.max(1, owner.getMaxHealth() * restored));
        IExistence existence = TensuraStorages.getExistenceFrom(owner);
        existence.setSpiritualHealth(Math.max(1, HealingService.maxSpiritualHealth(owner) * restored));
        existence.markDirty();
        if (Config.part(Feature.MIRACLE_OF_EXISTENCE, "cleansing")) BuffBridge.cleanse(owner);
        runtime.effect(owner, owner, SkillAccess.instance(owner, Virtue.JOY), Feature.MIRACLE_OF_EXISTENCE, runtime.now() + Config.ticks(SkillAccess.value(owner, Feature.MIRACLE_OF_EXISTENCE, "durationSeconds")), 1);
        // Allies within the radius, other than the owner, are healed by separate health and
        // spiritual percentages credited to the owner.
        for (LivingEntity ally : Targets.near(owner, owner.position(), SkillAccess.value(owner, Feature.MIRACLE_OF_EXISTENCE, "radius"), entity -> entity != owner && Targets.ally(owner, entity))) {
            HealingService.percentages(ally, SkillAccess.value(owner, Feature.MIRACLE_OF_EXISTENCE, "allyHealthHealingPercent"), SkillAccess.value(owner, Feature.MIRACLE_OF_EXISTENCE, "allySpiritualHealingPercent"), owner, true);
        }
        runtime.visuals.pulse(owner, null, Feature.MIRACLE_OF_EXISTENCE, VisualStyle.WAVE, owner.position(), owner.position(), SkillAccess.value(owner, Feature.MIRACLE_OF_EXISTENCE, "radius"), true);
        return true;
    }
}
