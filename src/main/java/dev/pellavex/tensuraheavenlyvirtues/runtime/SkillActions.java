/*
 * Runs the active abilities of heavenly virtue skills. cast checks the feature's slot, its
 * cooldown, a repeat in the same tick, the target and feature-specific preconditions, then charges
 * energy, records the cast tick and dispatches to one branch per feature. Every tunable number
 * comes from Config through value, which picks the mastered or unmastered setting. Effects that
 * last several ticks (heal over time, the Absolute Equilibrium upkeep, Thousandfold Endeavor
 * strikes and the Unrelenting Stride dash) re-schedule themselves on VirtueRuntime one step at a
 * time, and each step re-checks the owner before acting. Per-owner data shared between casts and
 * those steps lives in the VirtueState returned by the runtime, and success starts the cooldown
 * and grants mastery once a cast has gone through.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.config.MechanicDefaults;
import dev.pellavex.tensuraheavenlyvirtues.network.VirtueNetworking;
import dev.pellavex.tensuraheavenlyvirtues.skill.HeavenlyVirtueSkill;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualStyle;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Active-feature execution. */
public final class SkillActions {
    private SkillActions() {
    }

    /**
     * Chooses the mastered or unmastered setting from whether the owner has mastered this skill
     * instance, so every number below can differ after mastery.
     */
    private static double value(ManasSkillInstance skill, LivingEntity owner, Feature feature, String parameter) {
        return Config.value(feature, parameter, skill.isMastered(owner));
    }

    /**
     * Features whose real MP spent is reported to EnergyService.offensive after a cast. The set
     * differs from enemyTarget: SACRED_LANCE, END_OF_FURY, UNRELENTING_STRIDE,
     * LIGHT_OF_CELEBRATION and IMMACULATE_DOMAIN count as offensive but find their victims
     * themselves.
     */
    private static boolean offensive(Feature feature) {
        return switch (feature) {
            case EGO_SUPPRESSION, FINAL_EQUALITY, SACRED_LANCE, MERCIFUL_ACCORD, COLLECTIVE_MIRACLE, RETRIBUTION,
                 END_OF_FURY, UNRELENTING_STRIDE, THOUSANDFOLD_ENDEAVOR, LIGHT_OF_CELEBRATION, SHATTERED_MASK,
                 IMMACULATE_DOMAIN -> true;
            default -> false;
        };
    }

    /**
     * Features that need an aimed, attackable entity before anything is paid; when none is found
     * the cast fails with invalid_target.
     */
    private static boolean enemyTarget(Feature feature) {
        return switch (feature) {
            case EGO_SUPPRESSION, FINAL_EQUALITY, MERCIFUL_ACCORD, COLLECTIVE_MIRACLE, RETRIBUTION,
                 THOUSANDFOLD_ENDEAVOR, SHATTERED_MASK -> true;
            default -> false;
        };
    }

    /** Executes one active feature and returns whether it was cast. */
    public static boolean cast(VirtueRuntime runtime, LivingEntity owner, ManasSkillInstance skill, Feature feature) {
        // A null feature, a dead owner or a skill that is not a HeavenlyVirtueSkill ends the cast
        // before any state is read.
        if (feature == null || !owner.isAlive() || !(skill.getSkill() instanceof HeavenlyVirtueSkill base)) return false;
        // The mode slot is used for both the availability check and the cooldown lookup.
        int slot = base.modeIndex(feature);
        if (!base.available(skill, owner, slot)) return false;
        VirtueState state = runtime.state(owner);
        // Casting Absolute Equilibrium while it is already on turns it off, so that case must get
        // past the cooldown check below.
        boolean shutdown = feature == Feature.ABSOLUTE_EQUILIBRIUM && state.equilibrium;
        // The "cast/<path>" timer holds the tick of the last cast, so a second cast of the same
        // feature in the same tick is refused even when no cooldown is running.
        if ((skill.onCoolDown(slot) && !shutdown)
                || state.timers.getOrDefault("cast/" + feature.path(), Long.MIN_VALUE) == runtime.now()) return false;

        // The target stays null for self and area features; the visual pulse further down relies
        // on that to centre on the owner.
        LivingEntity target = null;
        if (enemyTarget(feature)) {
            target = Targets.aimed(owner, value(skill, owner, feature, "range"),
                    entity -> Targets.attackable(owner, entity));
        }
        if (feature == Feature.SOUL_BOND) {
            target = Targets.aimed(owner, value(skill, owner, feature, "range"), entity -> Targets.ally(owner, entity));
        }
        if (feature == Feature.GIFT_OF_ABUNDANCE) {
            target = Targets.aimed(owner, value(skill, owner, feature, "range"), entity -> Targets.ally(owner, entity));
        }
        // Features that need a target fail when none was found, and any target that was found must
        // also be visible.
        if (((enemyTarget(feature) || feature == Feature.SOUL_BOND || feature == Feature.GIFT_OF_ABUNDANCE) && target == null)
                || target != null && !Targets.visible(owner, target)) {
            message(owner, "invalid_target");
            return false;
        }
        if (feature == Feature.SOUL_BOND && !runtime.bonds.canLink(owner, target)) {
            message(owner, "bond_limit");
            return false;
        }
        // Retribution needs a counter window that has not yet expired and a positive stored
        // reserve.
        if (feature == Feature.RETRIBUTION && (state.counterExpiry <= runtime.now() || state.counterReserve <= 0.0)) {
            message(owner, "no_reserve");
            return false;
        }
        if (feature == Feature.END_OF_FURY && state.resolve < value(skill, owner, feature, "requiredResolve")) {
            message(owner, "resolve_required");
            return false;
        }
        // Zero strikes or a Sacred Lance with no targets or range fail without a message to the
        // player.
        if (feature == Feature.THOUSANDFOLD_ENDEAVOR && value(skill, owner, feature, "strikeCount") < 1.0) return false;
        if (feature == Feature.SACRED_LANCE && (value(skill, owner, feature, "maximumTargets") < 1.0
                || value(skill, owner, feature, "range") <= 0.0)) return false;
        if (feature == Feature.PURIFICATION && !canPurify(owner, skill)) {
            message(owner, "invalid_target");
            return false;
        }
        // Area features need a positive range and duration, and the field manager must allow
        // another field for this owner.
        if ((feature == Feature.EQUILIBRIUM_FIELD || feature == Feature.SANCTUARY_COVENANT || feature == Feature.IMMACULATE_DOMAIN)
                && (value(skill, owner, feature, "range") <= 0.0 || value(skill, owner, feature, "durationSeconds") <= 0.0 || !runtime.fields.canCreate(owner, feature))) {
            message(owner, "area_limit");
            return false;
        }
        // The gift is not paid for and does not reach success, so it starts no cooldown and gives
        // no mastery; it only stores a random nonce, the recipient and an expiry 200 ticks ahead,
        // sends the offer and records the cast tick. Non-player owners cannot gift.
        if (feature == Feature.GIFT_OF_ABUNDANCE) {
            if (!(owner instanceof ServerPlayer player)) return false;
            state.giftNonce = player.getRandom().nextLong();
            state.giftTarget = target.getUUID();
            state.giftExpiry = runtime.now() + 200L;
            VirtueNetworking.offerGift(player, target, state.giftNonce, state.giftExpiry);
            state.timers.put("cast/" + feature.path(), runtime.now());
            return true;
        }
        // Switching off skips payment; equilibriumOff starts the cooldown itself.
        if (shutdown) {
            equilibriumOff(runtime, owner, skill);
            return true;
        }

        // A null payment means the energy could not be paid, and at that point nothing has been
        // changed yet.
        EnergyService.Payment payment = EnergyService.pay(owner, skill, value(skill, owner, feature, "mpCost"),
                value(skill, owner, feature, "apCost"), true);
        if (payment == null) {
            message(owner, "insufficient_energy");
            return false;
        }
        // The cast tick is recorded only after a successful payment, so a failed payment still
        // allows a retry in the same tick.
        state.timers.put("cast/" + feature.path(), runtime.now());

        // One end tick is shared by every effect this cast applies.
        long endTick = runtime.now() + Config.ticks(value(skill, owner, feature, "durationSeconds"));
        // The action context is closed when the switch ends, even when the default branch throws.
        try (ActionContext action = ActionContext.action(owner, skill)) {
            switch (feature) {
                case EGO_SUPPRESSION -> {
                    runtime.effect(target, owner, skill, feature, endTick, 1.0);
                    BuffBridge.shortenPositive(target, value(skill, owner, feature, "buffDurationReductionPercent"));
                }
                case FINAL_EQUALITY -> {
                    // The bonus applies when the target's max EP reaches the configured ratio of the owner's.
                    double spiritual = value(skill, owner, feature, "spiritualDamage");
                    double ownerEp = EnergyHelper.getMaxEP(owner);
                    // For example, with an owner max EP of 1000 and epRatio 0.8, a target with 800
                    // qualifies; a damageBonusPercent of 50 then multiplies the spiritual damage
                    // by 1.5.
                    if (EnergyHelper.getMaxEP(target) >= ownerEp * value(skill, owner, feature, "epRatio")) {
                        spiritual *= 1.0 + value(skill, owner, feature, "damageBonusPercent") / 100.0;
                    }
                    DamageService.hit(owner, target, skill, feature, DamageService.Kind.SPIRITUAL, spiritual, false);
                    // The effect is added only when the target's temporary attack ratio exceeds
                    // the owner's.
                    if (BuffBridge.temporaryAttackRatio(target) > BuffBridge.temporaryAttackRatio(owner)) {
                        runtime.effect(target, owner, skill, feature, endTick, 1.0);
                    }
                }
                case SACRED_LANCE -> SkillRay.lance(owner, skill);
                case MERCIFUL_ACCORD -> {
                    // Stores the end tick under "accord-active" in the owner's timers.
                    state.timers.put("accord-active", endTick);
                    runtime.effect(target, owner, skill, feature, endTick, 1.0);
                    // With pacification on, a non-boss mob target loses its current attack target.
                    if (target instanceof Mob mob && !Targets.boss(target) && Config.part(feature, "pacification")) mob.setTarget(null);
                    // Only when mastered and with a positive regeneration bonus does the effect
                    // spread to the owner and every ally in range.
                    if (skill.isMastered(owner) && value(skill, owner, feature, "regenerationBonusPercent") > 0.0) {
                        runtime.effect(owner, owner, skill, feature, endTick, 1.0);
                        for (LivingEntity ally : Targets.near(owner, owner.position(), value(skill, owner, feature, "range"),
                                entity -> entity != owner && Targets.ally(owner, entity))) {
                            runtime.effect(ally, owner, skill, feature, endTick, 1.0);
                        }
                    }
                }
                case COLLECTIVE_MIRACLE -> {
                    List<LivingEntity> allies = runtime.bonds.ownedAllies(owner);
                    // Damage grows with the number of bonded allies up to a cap; for example, a
                    // base of 10, 2 per ally and 3 allies give 16, cut to 14 when
                    // maximumMagicDamage is 14.
                    double magic = Math.min(value(skill, owner, feature, "maximumMagicDamage"),
                            value(skill, owner, feature, "magicDamage") + allies.size()
                                    * value(skill, owner, feature, "magicDamagePerAlly"));
                    DamageService.hit(owner, target, skill, feature, DamageService.Kind.MAGIC, magic, false);
                    runtime.effect(owner, owner, skill, feature, endTick, 1.0);
                    for (LivingEntity ally : allies) runtime.effect(ally, owner, skill, feature, endTick, 1.0);
                }
                case RETRIBUTION -> {
                    // The reserve is clamped between the minimum and the maximum and then emptied,
                    // so it is spent only once. For example, a reserve of 40 with a minimum of 10
                    // and a maximum of 30 gives 30; a spiritualSharePercent of 25 splits that into
                    // 7.5 spiritual and 22.5 physical.
                    double total = Math.min(value(skill, owner, feature, "maximumDamage"),
                            Math.max(value(skill, owner, feature, "minimumDamage"), state.counterReserve));
                    state.counterReserve = 0.0;
                    double spiritual = total * value(skill, owner, feature, "spiritualSharePercent") / 100.0;
                    DamageService.hit(owner, target, skill, feature, DamageService.Kind.PHYSICAL, total - spiritual, false);
                    DamageService.hit(owner, target, skill, feature, DamageService.Kind.SPIRITUAL, spiritual, true);
                }
                case END_OF_FURY -> {
                    // All stored resolve is consumed, whatever number of enemies is hit.
                    state.resolve = 0;
                    for (LivingEntity enemy : Targets.near(owner, owner.position(), value(skill, owner, feature, "range"),
                            entity -> Targets.enemy(owner, entity) && Targets.visible(owner, entity))) {
                        // Enemies with an effect named rampage take both hits multiplied by the
                        // rampage bonus, e.g. 1.25 for 25 percent.
                        boolean rampage = enemy.getActiveEffects().stream().anyMatch(instance -> BuffBridge.named(instance, "rampage"));
                        double multiplier = rampage ? 1.0 + value(skill, owner, feature, "rampageDamageBonusPercent") / 100.0 : 1.0;
                        DamageService.hit(owner, enemy, skill, feature, DamageService.Kind.SPIRITUAL,
                                value(skill, owner, feature, "spiritualDamage") * multiplier, true);
                        DamageService.hit(owner, enemy, skill, feature, DamageService.Kind.PHYSICAL,
                                value(skill, owner, feature, "physicalDamage") * multiplier, true);
                    }
                    // The heal over time keeps ticking only while this self effect is present.
                    runtime.effect(owner, owner, skill, feature, endTick, 1.0);
                    healOverTime(runtime, owner, feature, endTick);
                }
                case UNRELENTING_STRIDE -> dash(runtime, owner, skill);
                // Index 0 fires the first strike at once; burst schedules the rest.
                case THOUSANDFOLD_ENDEAVOR -> burst(runtime, owner, target, skill, 0);
                case LIGHT_OF_CELEBRATION -> {
                    runtime.effect(owner, owner, skill, feature, endTick, 1.0);
                    // Visibility is checked per entity inside the loop; visible allies get the
                    // effect and visible enemies take holy damage.
                    for (LivingEntity entity : Targets.near(owner, owner.position(), value(skill, owner, feature, "range"),
                            candidate -> (Targets.ally(owner, candidate) || Targets.enemy(owner, candidate)))) {
                        if (!Targets.visible(owner, entity)) continue;
                        if (Targets.ally(owner, entity)) runtime.effect(entity, owner, skill, feature, endTick, 1.0);
                        else DamageService.hit(owner, entity, skill, feature, DamageService.Kind.HOLY,
                                value(skill, owner, feature, "holyDamage"), false);
                    }
                }
                case SHATTERED_MASK -> {
                    mask(runtime, owner, target, skill, endTick);
                    // The count is cut to an int. The primary target is passed over before the
                    // counter is touched, and once the quota is used up the loop keeps walking but
                    // does nothing more; for example, with 2 additional targets only the first two
                    // other enemies in list order are masked.
                    int remaining = (int) value(skill, owner, feature, "additionalTargets");
                    for (LivingEntity candidate : Targets.near(owner, target.position(),
                            value(skill, owner, feature, "jumpRange"), entity -> Targets.enemy(owner, entity) && Targets.visible(owner, entity))) {
                        if (candidate == target || remaining-- <= 0) continue;
                        mask(runtime, owner, candidate, skill, endTick);
                    }
                }
                // Field creation handles all three area features; range and duration were checked
                // above.
                case IMMACULATE_DOMAIN, EQUILIBRIUM_FIELD, SANCTUARY_COVENANT -> runtime.fields.create(owner, skill, feature);
                case MERCY -> {
                    // The toggle is saved in the skill tag as well as in state. Mercy is the one
                    // feature for which success grants no mastery point.
                    state.mercy = !state.mercy;
                    skill.getOrCreateTag().putBoolean("mercy_enabled", state.mercy);
                    message(owner, state.mercy ? "mercy_on" : "mercy_off");
                }
                case DIVINE_DISTRIBUTION -> runtime.bonds.divine(owner);
                case PURIFICATION -> purification(runtime, owner, skill, endTick);
                case SOUL_BOND -> runtime.bonds.link(owner, target);
                case MEASURED_FLOW, ABSTINENCE_BARRIER, STILLNESS, PERFECT_EXECUTION, VEIL_OF_HUMBLENESS,
                     NAMELESS_EXISTENCE -> runtime.effect(owner, owner, skill, feature, endTick, 1.0);
                case ABSOLUTE_EQUILIBRIUM -> {
                    // Enables the mode, saves it in the tag, refreshes modifiers and schedules the
                    // first upkeep pulse 20 ticks later.
                    state.equilibrium = true;
                    skill.getOrCreateTag().putBoolean("absolute_equilibrium", true);
                    runtime.updateModifiers(owner);
                    runtime.schedule(owner, feature.path(), runtime.now() + 20L, () -> equilibriumPulse(runtime, owner, skill));
                }
                case DAWNS_EMBRACE -> {
                    // The set removes the owner if the search already returned them, so the owner
                    // is healed only once.
                    Set<LivingEntity> recipients = new HashSet<>(Targets.near(owner, owner.position(),
                            value(skill, owner, feature, "range"), entity -> Targets.ally(owner, entity) && Targets.visible(owner, entity)));
                    recipients.add(owner);
                    for (LivingEntity ally : recipients) {
                        runtime.healPercent(owner, ally, feature, 1.0);
                        // Mastered casts cleanse fully; unmastered casts only lower curable fear
                        // and insanity by controlLevelsRemoved levels.
                        if (Config.part(feature, "cleansing")) {
                            if (skill.isMastered(owner)) {
                                BuffBridge.cleanse(ally);
                            } else {
                                // Iterates over a copy because effects are removed and re-added
                                // during the loop.
                                for (var effect : List.copyOf(ally.getActiveEffects())) {
                                    if ((BuffBridge.named(effect, "fear") || BuffBridge.named(effect, "insanity"))
                                            && BuffBridge.curable(effect)) {
                                        // Levels are amplifier plus one; for example, amplifier 2
                                        // (level 3) with 1 level removed leaves 2, re-added as
                                        // amplifier 1 with the same duration, while 0 or fewer
                                        // leaves the effect removed.
                                        int remaining = effect.getAmplifier() + 1
                                                - (int) value(skill, owner, feature, "controlLevelsRemoved");
                                        ally.removeEffect(effect.getEffect());
                                        if (remaining > 0) ally.addEffect(BuffBridge.copy(effect, effect.getDuration(), remaining - 1), owner);
                                    }
                                }
                            }
                        }
                        runtime.effect(ally, owner, skill, feature, endTick, 1.0);
                    }
                }
                // Features without an active branch end here, after energy has been paid and the
                // cast tick recorded.
                default -> throw new IllegalArgumentException("Not an active feature: " + feature);
            }
        }
        if (offensive(feature)) EnergyService.offensive(owner, payment.realMp());
        // The generic pulse is skipped for these features and for any feature that
        // VirtueVisuals.field reports.
        if (feature != Feature.SACRED_LANCE && feature != Feature.UNRELENTING_STRIDE && feature != Feature.THOUSANDFOLD_ENDEAVOR
                && !VirtueVisuals.field(feature) && feature != Feature.SOUL_BOND) {
            VisualStyle style = VisualStyle.feature(feature);
            // Beam styles start at the owner's eyes; all other styles start and end at the centre
            // of the target, or of the owner when there is no target.
            Vec3 center = target == null ? owner.getBoundingBox().getCenter() : target.getBoundingBox().getCenter();
            runtime.visuals.pulse(owner, target, feature, style, style == VisualStyle.BEAM ? owner.getEyePosition() : center,
                    center,
                    MechanicDefaults.parameter(feature, "range") == null ? 1.0 : value(skill, owner, feature, "range"), true);
        }
        AbilityFeedback.activated(owner, skill, feature);
        success(owner, skill, feature);
        return true;
    }

    /** Starts the feature's cooldown and grants mastery progress (except for Mercy). */
    public static void success(LivingEntity owner, ManasSkillInstance skill, Feature feature) {
        // The gift offer and the equilibrium shutdown return before reaching this, so neither path
        // comes here from cast.
        SkillCooldowns.start(owner, skill, feature);
        if (feature != Feature.MERCY) skill.addMasteryPoint(owner);
        skill.markDirty();
    }


    /**
     * Applies one Shattered Mask hit to a single entity: suppresses illusions when that part is
     * enabled, adds the effect, then deals magic damage.
     */
    private static void mask(VirtueRuntime runtime, LivingEntity owner, LivingEntity target, ManasSkillInstance skill, long endTick) {
        if (Config.part(Feature.SHATTERED_MASK, "illusionSuppression")) BuffBridge.suppressIllusions(target);
        runtime.effect(target, owner, skill, Feature.SHATTERED_MASK, endTick, 1.0);
        DamageService.hit(owner, target, skill, Feature.SHATTERED_MASK, DamageService.Kind.MAGIC,
                value(skill, owner, Feature.SHATTERED_MASK, "magicDamage"), false);
    }

    /**
     * An aimed enemy only has its positive buffs shortened. Otherwise the aimed ally, or the owner
     * when nothing is aimed, is the recipient; mastery adds the owner and visible allies within
     * the radius.
     */
    private static void purification(VirtueRuntime runtime, LivingEntity owner, ManasSkillInstance skill, long endTick) {
        Feature feature = Feature.PURIFICATION;
        LivingEntity directTarget = Targets.aimed(owner, value(skill, owner, feature, "range"),
                entity -> Targets.ally(owner, entity) || Targets.attackable(owner, entity));
        if (directTarget != null && !Targets.ally(owner, directTarget)) {
            BuffBridge.shortenPositive(directTarget, value(skill, owner, feature, "buffDurationReductionPercent"));
            return;
        }
        Set<LivingEntity> recipients = new HashSet<>();
        recipients.add(directTarget == null ? owner : directTarget);
        if (skill.isMastered(owner)) {
            recipients.add(owner);
            recipients.addAll(Targets.near(owner, owner.position(), value(skill, owner, feature, "radius"),
                    entity -> Targets.ally(owner, entity) && Targets.visible(owner, entity)));
        }
        for (LivingEntity recipient : recipients) {
            // Only recipients that actually lost at least one effect get the Purification effect
            // and are counted as helped.
            if (Config.part(feature, "cleansing") && BuffBridge.cleanse(recipient) > 0) {
                runtime.effect(recipient, owner, skill, feature, endTick, 1.0);
                runtime.helped(owner, recipient);
            }
        }
    }

    /**
     * Repeats the selection used by purification so the cast is refused when it would change
     * nothing: an enemy needs a positive buff and a positive reduction, and allies or the owner
     * need a curable effect.
     */
    private static boolean canPurify(LivingEntity owner, ManasSkillInstance skill) {
        Feature feature = Feature.PURIFICATION;
        LivingEntity target = Targets.aimed(owner, value(skill, owner, feature, "range"), entity ->
                Targets.ally(owner, entity) || Targets.attackable(owner, entity));
        if (target != null && !Targets.ally(owner, target)) {
            return value(skill, owner, feature, "buffDurationReductionPercent") > 0.0
                    && BuffBridge.hasPositive(target);
        }
        // Without the cleansing part no ally or self cast can do anything.
        if (!Config.part(feature, "cleansing")) return false;
        if ((target == null ? owner : target).getActiveEffects().stream().anyMatch(BuffBridge::curable)) return true;
        return skill.isMastered(owner) && (owner.getActiveEffects().stream().anyMatch(BuffBridge::curable)
                || Targets.near(owner, owner.position(), value(skill, owner, feature, "radius"),
                entity -> Targets.ally(owner, entity) && Targets.visible(owner, entity)).stream()
                .anyMatch(entity -> entity.getActiveEffects().stream().anyMatch(BuffBridge::curable)));
    }

    /**
     * Heals every 20 ticks until the end tick, stopping early once the effect is gone. For an end
     * tick 100 ticks after the cast, heals land at +20, +40, +60, +80 and +100.
     */
    private static void healOverTime(VirtueRuntime runtime, LivingEntity owner, Feature feature, long endTick) {
        runtime.schedule(owner, feature.path() + "/heal", runtime.now() + 20L, () -> {
            if (runtime.now() > endTick || !runtime.hasEffect(owner, feature)) return;
            runtime.healPercent(owner, owner, feature, 1.0);
            // The next heal is scheduled only if it would still fall on or before the end tick.
            if (runtime.now() + 20L <= endTick) healOverTime(runtime, owner, feature, endTick);
        });
    }

    /**
     * One upkeep second of Absolute Equilibrium: it pays MP, heals when the owner is balanced,
     * refreshes modifiers and schedules itself again after 20 ticks.
     */
    private static void equilibriumPulse(VirtueRuntime runtime, LivingEntity owner, ManasSkillInstance skill) {
        VirtueState state = runtime.find(owner);
        // When the state is missing or the mode is already off, the chain stops quietly.
        if (state == null || !state.equilibrium) return;
        // Death, losing the feature or failing to pay the upkeep turns the mode off.
        if (!owner.isAlive() || !SkillAccess.active(owner, Feature.ABSOLUTE_EQUILIBRIUM)
                || EnergyService.pay(owner, skill, value(skill, owner, Feature.ABSOLUTE_EQUILIBRIUM, "mpUpkeepPerSecond"), 0.0, false) == null) {
            equilibriumOff(runtime, owner, skill);
            return;
        }
        if (runtime.balanced(owner)) {
            runtime.healPercent(owner, owner, Feature.ABSOLUTE_EQUILIBRIUM, 1.0);
        }
        runtime.updateModifiers(owner);
        runtime.schedule(owner, Feature.ABSOLUTE_EQUILIBRIUM.path(), runtime.now() + 20L,
                () -> equilibriumPulse(runtime, owner, skill));
    }

    /**
     * Clears the flag, cancels the scheduled pulse under the feature path, refreshes modifiers,
     * drops the tag key and starts the cooldown.
     */
    private static void equilibriumOff(VirtueRuntime runtime, LivingEntity owner, ManasSkillInstance skill) {
        runtime.state(owner).equilibrium = false;
        runtime.cancel(owner, Feature.ABSOLUTE_EQUILIBRIUM.path());
        runtime.updateModifiers(owner);
        skill.getOrCreateTag().remove("absolute_equilibrium");
        SkillCooldowns.start(owner, skill, Feature.ABSOLUTE_EQUILIBRIUM);
        skill.markDirty();
    }

    /**
     * Indexes below strikeCount deal magic follow-ups; index equal to strikeCount deals the
     * spiritual finisher and schedules nothing. The spacing is the duration in ticks divided by
     * the strike count, at least 1; for example, 5 strikes over 100 ticks fire at 0, 20, 40, 60
     * and 80, with the finisher at 100.
     */
    private static void burst(VirtueRuntime runtime, LivingEntity owner, LivingEntity target, ManasSkillInstance skill, int index) {
        Feature feature = Feature.THOUSANDFOLD_ENDEAVOR;
        if (!owner.isAlive() || !SkillAccess.active(owner, feature)) return;
        int strikes = (int) value(skill, owner, feature, "strikeCount");
        if (strikes <= 0) return;
        // The target is checked again on each step; an invalid step deals no damage but the chain
        // still goes on.
        boolean validTarget = target.isAlive() && target.level() == owner.level()
                && owner.distanceToSqr(target) <= Math.pow(value(skill, owner, feature, "range"), 2.0)
                && Targets.visible(owner, target);
        if (index < strikes && validTarget) {
            DamageService.followUp(owner, target, skill, feature, DamageService.Kind.MAGIC,
                    value(skill, owner, feature, "magicDamage"));
        } else if (index == strikes && validTarget) {
            // Momentum is scaled by the Relentless Effort stack limit, with a divisor of at least
            // 1; for example, momentum 3 of 10 gives 0.3, so a minimum of 20 and a maximum of 50
            // yield 20 + 30 * 0.3 = 29.
            double momentum = runtime.state(owner).momentum / Math.max(1.0,
                    SkillAccess.value(owner, Feature.RELENTLESS_EFFORT, "maximumStacks"));
            double damage = value(skill, owner, feature, "minimumSpiritualDamage")
                    + Math.max(0.0, value(skill, owner, feature, "maximumSpiritualDamage")
                    - value(skill, owner, feature, "minimumSpiritualDamage")) * Math.min(1.0, momentum);
            DamageService.hit(owner, target, skill, feature, DamageService.Kind.SPIRITUAL, damage, true);
        }
        if (index < strikes) {
            runtime.schedule(owner, feature.path(), runtime.now()
                    + Math.max(1, Config.ticks(value(skill, owner, feature, "durationSeconds")) / strikes), () -> burst(runtime, owner, target, skill, index + 1));
        }
    }

    /**
     * The direction uses only yaw, so the dash stays horizontal. Each tick moves range divided by
     * ticks; for example, a range of 8 over 10 ticks gives 0.8 per tick.
     */
    private static void dash(VirtueRuntime runtime, LivingEntity owner, ManasSkillInstance skill) {
        int ticks = Math.max(1, Config.ticks(value(skill, owner, Feature.UNRELENTING_STRIDE, "dashDurationSeconds")));
        Vec3 direction = Vec3.directionFromRotation(0.0F, owner.getYRot());
        dashStep(runtime, owner, skill, direction, value(skill, owner, Feature.UNRELENTING_STRIDE, "range") / ticks,
                ticks, new HashSet<>());
    }

    /**
     * One tick of the dash. The hit set is shared by every step, so each entity is struck at most
     * once per dash.
     */
    private static void dashStep(VirtueRuntime runtime, LivingEntity owner, ManasSkillInstance skill, Vec3 direction,
                                 double length, int remaining, Set<UUID> hit) {
        Feature feature = Feature.UNRELENTING_STRIDE;
        if (remaining <= 0 || !owner.isAlive() || !SkillAccess.active(owner, feature)) {
            runtime.visuals.stop(owner, owner, feature, VisualStyle.TRAIL);
            return;
        }
        Vec3 before = owner.position();
        Vec3 attempted = before.add(direction.scale(length));
        // Stops when the straight path leaves loaded chunks or the end point lies beyond the world
        // border.
        if (!Targets.loadedLine(owner, before, attempted)
                || !owner.level().getWorldBorder().isWithinBounds(BlockPos.containing(attempted))) {
            runtime.visuals.stop(owner, owner, feature, VisualStyle.TRAIL);
            return;
        }
        Vec3 request = attempted.subtract(before);
        if (!Targets.loadedBox(owner, owner.getBoundingBox().expandTowards(request).inflate(0.01))) {
            runtime.visuals.stop(owner, owner, feature, VisualStyle.TRAIL);
            return;
        }
        // Block collision shortens the requested move; the shortened vector is what gets applied.
        Vec3 allowed = Entity.collideBoundingBox(owner, request, owner.getBoundingBox(), owner.level(), List.of());
        Vec3 next = before.add(allowed);
        if (!owner.level().getWorldBorder().isWithinBounds(owner.getBoundingBox().move(allowed))) {
            runtime.visuals.stop(owner, owner, feature, VisualStyle.TRAIL);
            return;
        }
        if (owner instanceof ServerPlayer player) {
            player.teleportTo(player.serverLevel(), next.x, next.y, next.z, player.getYRot(), player.getXRot());
        } else {
            owner.teleportTo(next.x, next.y, next.z);
        }
        // If the teleport did not land on the computed point, the dash ends.
        if (owner.position().distanceToSqr(next) > 1.0e-8) {
            runtime.visuals.stop(owner, owner, feature, VisualStyle.TRAIL);
            return;
        }
        // Searches around the step's midpoint with a radius of half the step plus 2, capped at 64.
        for (LivingEntity entity : Targets.near(owner, before.lerp(next, 0.5), Math.min(64.0,
                before.distanceTo(next) / 2.0 + 2.0),
                candidate -> Targets.attackable(owner, candidate) && !hit.contains(candidate.getUUID()))) {
            // The box is widened by half the owner's width plus 0.5, so the segment test covers
            // the owner's body, not just its center line. A box the step starts inside is swept too.
            AABB reach = entity.getBoundingBox().inflate(owner.getBbWidth() / 2.0F + 0.5);
            if (!reach.contains(before) && reach.clip(before, next).isEmpty()) continue;
            // The area target limit caps the total number of entities hit over the whole dash, not
            // per step.
            if (hit.size() >= Config.AREA_TARGET_LIMIT.get()) break;
            hit.add(entity.getUUID());
            DamageService.hitValidated(owner, entity, skill, feature, DamageService.Kind.PHYSICAL,
                    value(skill, owner, feature, "physicalDamage"), true);
            // Momentum at or above the threshold adds a spiritual hit to the physical one.
            if (runtime.state(owner).momentum >= value(skill, owner, feature, "spiritualMomentumThreshold")) {
                DamageService.hitValidated(owner, entity, skill, feature, DamageService.Kind.SPIRITUAL,
                        value(skill, owner, feature, "spiritualDamage"), true);
            }
        }
        // Remaining equals the initial tick count only on the first step, so the trail starts just
        // once.
        if (remaining == Math.max(1, Config.ticks(value(skill, owner, feature,
                "dashDurationSeconds")))) {
            runtime.visuals.start(owner, owner, feature, VisualStyle.TRAIL, before, .7, 1.0,
                    runtime.now() + remaining, true);
        }
        // The trail ends on the last step or when collision shortened the move, and only a full,
        // unblocked move schedules the next tick.
        if (remaining <= 1 || allowed.distanceToSqr(request) >= 1.0e-8) {
            runtime.visuals.stop(owner, owner, feature, VisualStyle.TRAIL);
        }
        if (remaining > 1 && allowed.distanceToSqr(request) < 1.0e-8) {
            runtime.schedule(owner, feature.path(), runtime.now() + 1L,
                    () -> dashStep(runtime, owner, skill, direction, length, remaining - 1, hit));
        }
    }

    /**
     * Shows the translated key on the action bar; non-player owners get no message.
     */
    public static void message(LivingEntity owner, String key) {
        if (owner instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable("tensuraheavenlyvirtues.message." + key), true);
        }
    }
}
