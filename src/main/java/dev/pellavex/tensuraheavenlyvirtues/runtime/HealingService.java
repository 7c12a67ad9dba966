/*
 * Applies clamped healing to vanilla health and to the TenSura spiritual health held in the
 * entity's existence data, and reports observed heals to the runtime. heal, and percentages
 * through it, open an ActionContext naming the healer and whether the heal is derived. observed
 * reads that context, skipping derived heals and attributing the rest to the recorded healer.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.entity.LivingEntity;

/** Applies healing to Minecraft health and TenSura spiritual health. */
public final class HealingService {
    private HealingService() {}
    /**
     * Negative attribute values become zero, which caps spiritual healing at zero.
     */
    public static double maxSpiritualHealth(LivingEntity target) { return Math.max(0, target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)); }
    public static double spiritualHealth(LivingEntity target) { return TensuraStorages.getExistenceFrom(target).getSpiritualHealth(); }

    public static void heal(LivingEntity target, double health, double spiritual, LivingEntity healer, boolean derived) {
        if (!target.isAlive() || target.level().isClientSide) return;
        // The context stays open across both heals, so any observed call made meanwhile sees this
        // healer and derived flag, and it closes even if a heal throws.
        try (ActionContext ignored = ActionContext.healing(healer, derived)) {
            // The amount is capped at missing health: max 20, current 15, request 8 heals 5; NaN,
            // infinite and non-positive amounts are skipped.
            if (Double.isFinite(health) && health > 0.0) target.heal((float) Math.min(health, Math.max(0.0f, target.getMaxHealth() - target.getHealth())));
            if (Double.isFinite(spiritual) && spiritual > 0.0) {
                IExistence existence = TensuraStorages.getExistenceFrom(target);
                double next = Math.min(maxSpiritualHealth(target), existence.getSpiritualHealth() + spiritual);
                // Written and marked dirty only when the value rises, so a target already at or
                // above its maximum is left unchanged.
                if (next > existence.getSpiritualHealth()) { existence.setSpiritualHealth(next); existence.markDirty(); }
            }
        }
    }

    public static void percentages(LivingEntity target, double health, double spiritual, LivingEntity healer, boolean derived) {
        // Percentages of each maximum with negatives clamped to 0: max health 40 at 25 percent
        // heals 10.
        heal(target, target.getMaxHealth() * Math.max(0, health) / 100.0,
                maxSpiritualHealth(target) * Math.max(0, spiritual) / 100.0, healer, derived);
    }

    /** Reports a heal to the runtime when the target or healer is relevant to the mod; derived healing is ignored. */
    public static void observed(LivingEntity target, double actual, boolean spiritual) {
        if (actual <= 0.0 || !Double.isFinite(actual) || target.level().isClientSide || ActionContext.derivedHealing() || !target.isAlive()) return;
        ActionContext.State context = ActionContext.current(); LivingEntity healer = context == null ? null : context.actor();
        VirtueRuntime runtime = VirtueRuntime.peek(target); if (runtime == null) return;
        // A heal is passed on only when the target is tracked, a healer was recorded, the target
        // has resonance or it is bond-related; all other heals are dropped.
        if (runtime.find(target) != null || healer != null || runtime.hasResonance(target) || runtime.bonds.related(target))
            runtime.onHealed(target, actual, spiritual, healer);
    }
}
