/*
 * Decides whether a mob should be refused a target because of presence concealment, pacifying
 * virtues or detection-reducing virtues. denyTarget is the full check. It tests pacified first,
 * then unseen, then the concealment effects, and finally the follow-range reduction. All of these
 * checks use the server-side effect state from VirtueRuntime.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class StealthRules {
    private StealthRules() {
    }

    /**
     * True only when the target has positive presence concealment, is neither the viewer nor an
     * ally, and either Tensura says the viewer cannot cancel the invisibility, or the target lies
     * outside the viewer's presence sense radius. With a radius of 8 at distance 10, 100 is more
     * than 64, so the target counts as unseen.
     */
    public static boolean unseen(LivingEntity viewer, LivingEntity target) {
        var concealment = target.getAttributeValue(TensuraAttributes.PRESENCE_CONCEALMENT);
        if (concealment <= 0 || viewer == target || Targets.ally(viewer, target)) {
            return false;
        }
        var reveal = viewer.getAttributeValue(TensuraAttributes.PRESENCE_SENSE_RADIUS);
        return !SkillUtils.shouldCancelInvisibility(viewer, target) || viewer.distanceToSqr(target) > reveal * reveal;
    }

    /**
     * True blocks targeting. Only server-side, non-boss mobs aiming at a non-ally can be refused.
     * A pacified mob is refused even for a visible target. A target that is not unseen is allowed.
     */
    public static boolean denyTarget(LivingEntity viewer, LivingEntity target) {
        if (viewer.level().isClientSide || target == null || !(viewer instanceof Mob) || Targets.boss(viewer) || Targets.ally(viewer, target)) {
            return false;
        }
        var runtime = VirtueRuntime.get(target);
        if (pacified(viewer)) {
            return true;
        }
        if (!unseen(viewer, target)) {
            return false;
        }
        if ((runtime.hasEffect(target, Feature.VEIL_OF_HUMBLENESS)
                && Config.part(Feature.VEIL_OF_HUMBLENESS, "mobConcealment"))
                || runtime.hasEffect(target, Feature.NAMELESS_EXISTENCE)) {
            return true;
        }
        // The reduction is used as a fraction of the follow range: 0.25 with a range of 32 refuses
        // targets farther than 24 blocks.
        var reduction = SkillAccess.percent(target, Feature.CONCEALED_EXISTENCE, "detectionRangeReductionPercent");
        var range = viewer.getAttributeValue(Attributes.FOLLOW_RANGE);
        return reduction > 0 && viewer.distanceToSqr(target) > Math.pow(range * (1 - reduction), 2);
    }

    /**
     * True for a server-side, non-boss mob under Mercy or Merciful Accord, each counted only when
     * its pacification part is enabled in the config.
     */
    public static boolean pacified(LivingEntity owner) {
        if (owner.level().isClientSide || !(owner instanceof Mob) || Targets.boss(owner)) {
            return false;
        }
        var runtime = VirtueRuntime.get(owner);
        return Config.part(Feature.MERCY, "pacification") && runtime.hasEffect(owner, Feature.MERCY)
                || Config.part(Feature.MERCIFUL_ACCORD, "pacification") && runtime.hasEffect(owner, Feature.MERCIFUL_ACCORD);
    }
}
