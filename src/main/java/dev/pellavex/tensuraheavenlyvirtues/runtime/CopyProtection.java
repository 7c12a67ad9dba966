/*
 * Keeps the entity doing the current copy on each thread, and computes what fraction of a copy or
 * steal still gets through against a hostile victim on the server.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

import net.minecraft.world.entity.LivingEntity;

public final class CopyProtection {
  private static final ThreadLocal<LivingEntity> SOURCE = new ThreadLocal<>();

  private CopyProtection() {
  }

  public static LivingEntity source() {
    return SOURCE.get();
  }

  /**
   * Returns the previous value so a caller can restore it afterward; null clears this thread's
   * slot.
   */
  public static LivingEntity setSource(LivingEntity source) {
    LivingEntity previous = SOURCE.get();
    if (source == null) {
      SOURCE.remove();
    } else {
      SOURCE.set(source);
    }
    return previous;
  }

  /**
   * Returns 1 when no reduction applies; e.g. Unshaken 0.4 and Nameless 50 give 0.6 * 0.5 = 0.3,
   * and theft ignores Unshaken.
   */
  public static double remaining(LivingEntity victim, LivingEntity copier, boolean theft) {
    if (victim == null || copier == null || victim.level().isClientSide
        || !CombatRules.hostile(victim, copier)) {
      return 1.0D;
    }
    VirtueRuntime runtime = VirtueRuntime.get(victim);
    double unshaken = theft ? 0.0D
        : SkillAccess.percent(victim, Feature.UNSHAKEN_IDENTITY, "copyResistancePercent");
    double nameless = runtime.best(victim, Feature.NAMELESS_EXISTENCE,
        theft ? "stealResistancePercent" : "copyResistancePercent") / 100.0D;
    return Math.max(0.0D, (1.0D - unshaken) * (1.0D - nameless));
  }
}
