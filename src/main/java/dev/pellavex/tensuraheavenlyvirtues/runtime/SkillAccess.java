/*
 * Reads virtue skill state from an entity's ManasCore skill storage. instance looks up the skill
 * for a virtue. active combines the feature's config switch, mastery, mastery-only and toggle
 * rules. value and percent return configured numbers only while the feature is active, choosing
 * the mastered or base config through mastered.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;

import net.minecraft.world.entity.LivingEntity;

public final class SkillAccess {
    private SkillAccess() {
    }

    public static ManasSkillInstance instance(LivingEntity owner, Virtue virtue) {
        return SkillAPI.getSkillsFrom(owner).getSkill(virtue.id()).orElse(null);
    }

    public static boolean active(LivingEntity owner, Feature feature) {
        if (!Config.featureEnabled(feature)) return false;
        ManasSkillInstance instance = instance(owner, feature.virtue());
        // A missing skill or a negative mastery disables the feature, and a mastery-only feature
        // also needs the skill mastered.
        return instance != null
                && instance.getMastery() >= 0
                && (!feature.masteryOnly() || instance.isMastered(owner))
                // Active features need no toggle; the others only apply while toggled.
                && (feature.active() || SkillUtils.isSkillToggled(instance));
    }

    public static boolean mastered(LivingEntity owner, Feature feature) {
        ManasSkillInstance instance = instance(owner, feature.virtue());
        return instance != null && instance.isMastered(owner);
    }

    public static double value(LivingEntity owner, Feature feature, String key) {
        return active(owner, feature) ? Config.value(feature, key, mastered(owner, feature)) : 0.0;
    }

    /**
     * An inactive feature yields 0, and a configured 25 returns 0.25.
     */
    public static double percent(LivingEntity owner, Feature feature, String key) {
        return value(owner, feature, key) / 100.0;
    }
}
