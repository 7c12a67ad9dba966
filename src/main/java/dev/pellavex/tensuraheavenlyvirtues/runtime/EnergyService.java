/*
 * Computes and charges magicule (MP) and aura (AP) costs for skills. cost applies
 * PERFECT_EFFICIENCY discounts, scales them for ultimate skills and, for activations while
 * balanced, combines the MP discount with ABSOLUTE_EQUILIBRIUM's discount under its cap.
 * payAdjusted draws first from the temporary reserves in VirtueState and then from the real pools.
 * It checks everything before changing anything, so it either pays fully or returns null.
 * addReserve fills those reserves and schedules their expiry, and the native hooks read the
 * current ActionContext.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

public final class EnergyService {
    public record Cost(double mp, double ap) {
    }

    public record Payment(double realMp, double realAp, double temporaryMp, double temporaryAp) {
    }

    private EnergyService() {
    }

    public static double maximum(LivingEntity owner, boolean mp) {
        return mp ? EnergyHelper.getMaxMagicule(owner) : EnergyHelper.getMaxAura(owner);
    }

    public static double current(LivingEntity owner, boolean mp) {
        IExistence ep = TensuraStorages.getExistenceFrom(owner);
        return mp ? ep.getMagicule() : ep.getAura();
    }

    public static Cost activationCost(LivingEntity owner, ManasSkillInstance skill, double mp, double ap) {
        return cost(owner, skill, mp, ap, true);
    }

    private static Cost cost(LivingEntity owner, ManasSkillInstance skill, double mp, double ap, boolean activation) {
        // Bad input becomes a NaN cost, which payAdjusted then turns into a null payment.
        if (!Double.isFinite(mp) || !Double.isFinite(ap) || mp < 0.0D || ap < 0.0D) {
            return new Cost(Double.NaN, Double.NaN);
        }
        double mpDiscount = SkillAccess.percent(owner, Feature.PERFECT_EFFICIENCY, "mpDiscountPercent");
        double apDiscount = SkillAccess.percent(owner, Feature.PERFECT_EFFICIENCY, "apDiscountPercent");
        // For ultimate skills, both discounts are multiplied by a scale read from
        // PERFECT_EFFICIENCY.
        if (skill != null && skill.getSkill() instanceof Skill nativeSkill
                && nativeSkill.getType() == Skill.SkillType.ULTIMATE) {
            double scale = SkillAccess.percent(owner, Feature.PERFECT_EFFICIENCY, "ultimateDiscountScalePercent");
            mpDiscount *= scale;
            apDiscount *= scale;
        }
        VirtueRuntime runtime = VirtueRuntime.get(owner);
        if (activation && runtime.balanced(owner)) {
            double extra = SkillAccess.percent(owner, Feature.ABSOLUTE_EQUILIBRIUM, "mpDiscountPercent");
            // The discounts stack multiplicatively. For example, 0.2 and 0.3 give 1 - 0.8 × 0.7 =
            // 0.44, which is then limited by the cap.
            mpDiscount = 1.0D - (1.0D - mpDiscount) * (1.0D - extra);
            mpDiscount = Math.min(mpDiscount,
                    SkillAccess.percent(owner, Feature.ABSOLUTE_EQUILIBRIUM, "discountCapPercent"));
        }
        // Discounts are clamped to 0..1, so a discount over 1 makes the cost zero and a negative
        // one never raises it. For example, mp 100 with a discount of 0.44 costs 56.
        return new Cost(mp * (1.0D - Math.min(1.0D, Math.max(0.0D, mpDiscount))),
                        ap * (1.0D - Math.min(1.0D, Math.max(0.0D, apDiscount))));
    }

    public static Payment pay(LivingEntity owner, ManasSkillInstance instance, double mp, double ap,
                              boolean activation) {
        // Payments that are not activations skip every discount and charge the raw amounts.
        Cost cost = activation ? activationCost(owner, instance, mp, ap) : new Cost(mp, ap);
        return payAdjusted(owner, instance, cost, activation, 0.0D, 0.0D);
    }

    public static Payment payAdjusted(LivingEntity owner, ManasSkillInstance instance, Cost cost,
                                      boolean activation, double realMpPrincipal, double realApPrincipal) {
        if (!Double.isFinite(cost.mp()) || !Double.isFinite(cost.ap()) || cost.mp() < 0.0D || cost.ap() < 0.0D
                || !Double.isFinite(realMpPrincipal) || !Double.isFinite(realApPrincipal)
                || realMpPrincipal < 0.0D || realApPrincipal < 0.0D) return null;
        VirtueRuntime runtime = VirtueRuntime.get(owner);
        VirtueState state = runtime.state(owner);
        long now = runtime.now();
        // Reserves are used first. For example, a cost of 50 with 30 in reserve takes 30 from the
        // reserve and 20 from the real pool.
        double temporaryMp = Math.min(cost.mp(), state.mp.available(now));
        double temporaryAp = Math.min(cost.ap(), state.ap.available(now));
        double realMp = cost.mp() - temporaryMp;
        double realAp = cost.ap() - temporaryAp;
        // Owners with infinite materials are charged nothing from either source.
        if (owner.hasInfiniteMaterials()) {
            realMp = 0;
            realAp = 0;
            temporaryMp = 0;
            temporaryAp = 0;
        }
        // The principals must also be covered by the real pools. Because this check comes before
        // any consume or set call, a failed payment leaves both the reserves and the pools
        // unchanged.
        if (current(owner, true) < realMp + realMpPrincipal
                || current(owner, false) < realAp + realApPrincipal) return null;
        IExistence ep = TensuraStorages.getExistenceFrom(owner);
        state.mp.consume(temporaryMp, now);
        state.ap.consume(temporaryAp, now);
        ep.setMagicule(Math.max(0, ep.getMagicule() - realMp - realMpPrincipal));
        ep.setAura(Math.max(0, ep.getAura() - realAp - realApPrincipal));
        ep.markDirty();
        // Mastery is credited whenever the activation's cost is positive, even if all of it came
        // from the reserve or the owner has infinite materials.
        if (activation && cost.mp() + cost.ap() > 0) runtime.combatMastery(owner, Feature.PERFECT_EFFICIENCY);
        // Part of the real MP spent on an activation goes back into the reserve. The ledger is
        // credited only when the running context belongs to this owner.
        if (activation && realMp > 0) {
            double capture = SkillAccess.percent(owner, Feature.CONTROLLED_METABOLISM, "reserveCapturePercent");
            addReserve(owner, true, realMp * capture);
            ActionContext.State context = ActionContext.current();
            if (context != null && context.actor() == owner) context.ledger().realActivationMp += realMp;
        }
        return new Payment(realMp, realAp, temporaryMp, temporaryAp);
    }

    public static void offensive(LivingEntity owner, double realMp) {
        VirtueRuntime runtime = VirtueRuntime.get(owner);
        // Disruption starts only while balanced, with the part enabled, and when real MP exceeds
        // the threshold fraction of maximum MP. It stores an end tick and refreshes the modifiers.
        if (runtime.balanced(owner) && Config.part(Feature.ABSOLUTE_EQUILIBRIUM, "disruption")
                && realMp > maximum(owner, true)
                * SkillAccess.percent(owner, Feature.ABSOLUTE_EQUILIBRIUM, "disruptionThresholdPercent")) {
            VirtueState state = runtime.state(owner);
            state.equilibriumDisrupted = runtime.now()
                    + Config.ticks(SkillAccess.value(owner, Feature.ABSOLUTE_EQUILIBRIUM, "disruptionDurationSeconds"));
            runtime.updateModifiers(owner);
        }
    }

    /**
     * Returns true when the payment could not be made. It needs a current ActionContext, which
     * interceptNative checks for. Note that ap comes before mp in the parameters.
     */
    public static boolean nativePayment(LivingEntity owner, double ap, double mp) {
        ActionContext.State context = ActionContext.current();
        Cost cost = cost(owner, context.skill(), mp, ap, context.activation());
        return payAdjusted(owner, context.skill(), cost, context.activation(), 0, 0) == null;
    }

    public static boolean interceptNative(LivingEntity owner) {
        ActionContext.State context = ActionContext.current();
        // Only server-side, non-derived actions of this owner with a skill are intercepted.
        if (owner.level().isClientSide || context == null || context.actor() != owner || context.skill() == null
                || context.derivedDamage() || context.derivedHealing()) return false;
        VirtueState state = VirtueRuntime.get(owner).find(owner);
        return SkillAccess.active(owner, Feature.PERFECT_EFFICIENCY)
                || SkillAccess.active(owner, Feature.CONTROLLED_METABOLISM)
                || state != null && (state.mp.available(VirtueRuntime.get(owner).now()) > 0
                || state.ap.available(VirtueRuntime.get(owner).now()) > 0 || state.equilibrium);
    }

    public static double addReserve(LivingEntity receiver, boolean mp, double amount) {
        VirtueRuntime runtime = VirtueRuntime.get(receiver);
        VirtueState state = runtime.state(receiver);
        // The cap is a percentage of maximum energy. For example, max 1000 with a cap of 25 allows
        // a reserve of 250.
        double capacity = maximum(receiver, mp) * Config.RESERVE_CAP.get() / 100.0D;
        long expiry = runtime.now() + Config.ticks(Config.RESERVE_DURATION.get());
        double actual = (mp ? state.mp : state.ap).add(amount, capacity, expiry, runtime.now());
        // Expiry is scheduled only when something was actually added.
        if (actual > 0) runtime.schedule(receiver, "energy-expiry", expiry, () -> runtime.expireEnergy(receiver));
        return actual;
    }

    public static double reserveRoom(LivingEntity receiver, boolean mp) {
        VirtueRuntime runtime = VirtueRuntime.get(receiver);
        VirtueState state = runtime.state(receiver);
        // The room is the cap minus what is available now, and it is never negative.
        return Math.max(0.0D, maximum(receiver, mp) * Config.RESERVE_CAP.get() / 100.0D
                - (mp ? state.mp : state.ap).available(runtime.now()));
    }

    public static double gainReal(LivingEntity receiver, boolean mp, double amount) {
        if (!Double.isFinite(amount) || amount <= 0.0D) return 0.0D;
        double before = current(receiver, mp);
        // Gains stop at the maximum. For example, current 900, max 1000 and amount 250 sets the
        // pool to 1000 and returns 100.
        double after = Math.min(maximum(receiver, mp), before + amount);
        if (after <= before) return 0.0D;
        IExistence ep = TensuraStorages.getExistenceFrom(receiver);
        if (mp) ep.setMagicule(after); else ep.setAura(after);
        ep.markDirty();
        return after - before;
    }
}
