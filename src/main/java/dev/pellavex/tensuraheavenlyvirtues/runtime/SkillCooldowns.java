/*
 * Keeps virtue skill cooldowns in whole seconds and records the conversion as a version integer in
 * the skill's tag. migrateLoaded rewrites the old tick-based lists of unversioned instances and
 * then stamps them through initialize. start sets one mode's cooldown from config inside an action
 * context, after stamping the version so later loads skip migration.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.skill.HeavenlyVirtueSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public final class SkillCooldowns {
    private static final String VERSION_KEY = "heavenly_virtues_cooldown_version";
    private static final int SECONDS_VERSION = 1;

    private SkillCooldowns() {
    }

    /**
     * Rounds up, so 2.1 becomes 3, and caps at Integer.MAX_VALUE. NaN, infinite or negative input
     * throws.
     */
    public static int wholeSeconds(double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0.0) throw new IllegalArgumentException("Invalid cooldown seconds");
        return (int) Math.min(Integer.MAX_VALUE, Math.ceil(seconds));
    }

    public static void initialize(ManasSkillInstance instance) {
        if (instance.getSkill() instanceof HeavenlyVirtueSkill
                && instance.getOrCreateTag().getInt(VERSION_KEY) < SECONDS_VERSION) {
            instance.getOrCreateTag().putInt(VERSION_KEY, SECONDS_VERSION);
            instance.markDirty();
        }
    }

    public static void migrateLoaded(ManasSkillInstance instance) {
        if (!(instance.getSkill() instanceof HeavenlyVirtueSkill)
                || instance.getOrCreateTag().getInt(VERSION_KEY) >= SECONDS_VERSION) return;
        List<Integer> previous = instance.getCooldownList();
        // The capacity argument only sizes the list, which starts empty and is filled in mode
        // order by add.
        List<Integer> corrected = new ArrayList<>(instance.getModes());
        for (int mode = 0; mode < instance.getModes(); mode++) {
            // Each stored value is read as ticks and converted at 20 per second, rounding up, so
            // 45 becomes 2.25 and then 3. Missing or negative entries become 0.
            int legacyTicks = mode < previous.size() ? Math.max(0, previous.get(mode)) : 0;
            corrected.add(wholeSeconds(legacyTicks / 20.0));
        }
        instance.setCoolDownList(corrected);
        initialize(instance);
    }

    public static void start(LivingEntity owner, ManasSkillInstance instance, Feature feature) {
        if (owner.level().isClientSide || !(instance.getSkill() instanceof HeavenlyVirtueSkill skill)) return;
        initialize(instance);
        // The mastered or base config value is chosen by whether the owner has mastered the skill.
        int seconds = wholeSeconds(Config.value(feature, "cooldownSeconds", instance.isMastered(owner)));
        // The try-with-resources block closes the action context even if setCoolDown throws.
        try (ActionContext ignored = ActionContext.action(owner, instance)) {
            instance.setCoolDown(seconds, skill.modeIndex(feature));
        }
    }
}
