/*
 * Applies skill damage to Minecraft entities. hit checks the amount, whether the target can be
 * attacked and whether it is visible, then hands off to hitValidated. followUp and partHit clear a
 * short invulnerability window (under 60 ticks) before striking and restore it afterwards.
 * hitValidated maps Kind to a damage type and builds the source through the skill. It runs the
 * hurt call inside an ActionContext and plays a visual pulse when the hit lands.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.skill.HeavenlyVirtueSkill;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualStyle;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class DamageService {
    /**
     * Picks the damage type in hitValidated. SPIRITUAL also goes through directSpiritualHurt and
     * never clears the target's invulnerability.
     */
    public enum Kind { PHYSICAL, MAGIC, HOLY, SPIRITUAL }

    private DamageService() {
    }

    /** Derived follow-up hit that bypasses a short invulnerability window and restores it afterwards. */
    public static boolean followUp(LivingEntity owner,
                                   LivingEntity target,
                                   ManasSkillInstance instance,
                                   Feature feature,
                                   Kind kind,
                                   double amount) {
        // Windows under 60 are cleared so the follow-up is not swallowed by a recent hit; longer
        // windows stay in force. This path calls hitValidated directly, so it skips the visibility
        // check, and it marks the damage as derived.
        int previous = target.invulnerableTime;
        if (previous < 60) target.invulnerableTime = 0;
        try {
            return hitValidated(owner, target, instance, feature, kind, amount, true);
        } finally {
            // Taking the max keeps any longer window the hit itself set. For example, previous 10
            // and a hit that sets 20 leaves 20, while a cleared 0 goes back to 10.
            if (previous < 60) target.invulnerableTime = Math.max(previous, target.invulnerableTime);
        }
    }

    public static boolean hit(LivingEntity owner,
                              LivingEntity target,
                              ManasSkillInstance instance,
                              Feature feature,
                              Kind kind,
                              double amount,
                              boolean derived) {
        // Rejects zero, negative, NaN and infinite amounts before the entity checks. Visibility is
        // checked only on this entry point.
        if (amount <= 0.0D || !Double.isFinite(amount) || !Targets.attackable(owner, target)
                || !Targets.visible(owner, target)) return false;
        return hitValidated(owner, target, instance, feature, kind, amount, derived);
    }

    public static boolean partHit(LivingEntity owner,
                                  Entity part,
                                  LivingEntity parent,
                                  ManasSkillInstance instance,
                                  Feature feature,
                                  Kind kind,
                                  double amount) {
        // When the part is the parent itself, this is an ordinary non-derived validated hit using
        // the given kind.
        if (part == parent) return hitValidated(owner, parent, instance, feature, kind, amount, false);
        if (amount <= 0.0D || !Double.isFinite(amount) || !Targets.attackable(owner, parent)) return false;
        HeavenlyVirtueSkill skill = (HeavenlyVirtueSkill) instance.getSkill();
        // Part hits always use holy damage, whatever kind is passed.
        DamageSource source = skill.createSource(instance, owner, TensuraDamageTypes.HOLY_DAMAGE,
                Math.max(0, skill.modeIndex(feature)));
        // The window is read and cleared on the parent, not on the part.
        int previous = parent.invulnerableTime;
        if (previous < 60) parent.invulnerableTime = 0;
        try (ActionContext ctx = ActionContext.damage(owner, instance, false)) {
            // The amount is capped at 1.0E9 before it is narrowed to float.
            return part.hurt(source, (float) Math.min(1.0E9D, amount));
        } finally {
            if (previous < 60) parent.invulnerableTime = Math.max(previous, parent.invulnerableTime);
        }
    }

    public static boolean hitValidated(LivingEntity owner,
                                       LivingEntity target,
                                       ManasSkillInstance instance,
                                       Feature feature,
                                       Kind kind,
                                       double amount,
                                       boolean derived) {
        if (amount <= 0.0D || !Double.isFinite(amount) || !Targets.attackable(owner, target)) return false;
        HeavenlyVirtueSkill skill = (HeavenlyVirtueSkill) instance.getSkill();
        ResourceKey<DamageType> type = switch (kind) {
            case PHYSICAL -> owner instanceof Player ? DamageTypes.PLAYER_ATTACK : DamageTypes.MOB_ATTACK;
            case MAGIC -> TensuraDamageTypes.MAGIC_GENERIC;
            case HOLY -> TensuraDamageTypes.HOLY_DAMAGE;
            case SPIRITUAL -> TensuraDamageTypes.SOUL_SCATTER;
        };
        // A negative mode index is clamped to 0.
        DamageSource source = skill.createSource(instance, owner, type, Math.max(0, skill.modeIndex(feature)));
        int previous = target.invulnerableTime;
        // The window is cleared only when the feature is active, the kind is not spiritual and the
        // current window is under 60.
        boolean independentStrike = feature.active() && kind != Kind.SPIRITUAL && previous < 60;
        if (independentStrike) target.invulnerableTime = 0;
        try (ActionContext ctx = ActionContext.damage(owner, instance, derived)) {
            boolean accepted = kind == Kind.SPIRITUAL
                    ? TensuraDamageHelper.directSpiritualHurt(target, owner, source, (float) Math.min(1.0E9D, amount))
                    : target.hurt(source, (float) Math.min(1.0E9D, amount));
            // SACRED_LANCE hits get no pulse. THOUSANDFOLD_ENDEAVOR uses the slash style and
            // passes true; every other feature uses impact. Both points are the target's
            // bounding-box centre.
            if (accepted && feature != Feature.SACRED_LANCE) {
                Vec3 point = target.getBoundingBox().getCenter();
                VisualStyle style = feature == Feature.THOUSANDFOLD_ENDEAVOR
                        ? VisualStyle.SLASH : VisualStyle.IMPACT;
                VirtueRuntime.get(owner).visuals.pulse(owner, target, feature, style,
                        point, point, 0.7D, feature == Feature.THOUSANDFOLD_ENDEAVOR);
            }
            return accepted;
        } finally {
            if (independentStrike) target.invulnerableTime = Math.max(previous, target.invulnerableTime);
        }
    }
}
