/*
 * Sends action-bar messages to a server player when one of their abilities activates or when a
 * lance hit lands. Each message is built from a translation key under one prefix and numbers read
 * from config. Nothing is sent when the feedback option is off or the owner is not a ServerPlayer.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class AbilityFeedback {
    private static final String PREFIX = "tensuraheavenlyvirtues.message.";

    private AbilityFeedback() { }

    public static void activated(LivingEntity owner, ManasSkillInstance instance, Feature feature) {
        // MERCY is excluded, so it never gets an activation message.
        if (!Config.ABILITY_FEEDBACK.get() || !(owner instanceof ServerPlayer player) || feature == Feature.MERCY) return;
        boolean mastered = instance.isMastered(owner);
        Component name = Component.translatable(feature.nameKey());
        // PERFECT_EXECUTION always uses its own key with three numbers. Otherwise a positive
        // duration is shown, and a duration of zero or less gives the plain activation message.
        double seconds = Config.value(feature, "durationSeconds", mastered);
        Component message;
        if (feature == Feature.PERFECT_EXECUTION) {
            message = Component.translatable(PREFIX + "execution_active", name, number(seconds), number(Config.value(feature, "attackSpeedBonusPercent", mastered)), number(Config.value(feature, "damageBonusPercent", mastered)));
        } else if (seconds > 0) {
            message = Component.translatable(PREFIX + "ability_duration", name, number(seconds));
        } else {
            message = Component.translatable(PREFIX + "ability_activated", name);
        }
        // Passing true shows the text on the action bar instead of in chat.
        player.displayClientMessage(message, true);
    }

    public static void lanceHit(LivingEntity owner, LivingEntity target, double hp, double shp) {
        if (!Config.ABILITY_FEEDBACK.get() || !(owner instanceof ServerPlayer player)) return;
        // Callers pass the health and spiritual health read before the hit. Both losses are
        // clamped at zero, and when their sum is zero the hit is reported as blocked.
        double healthLost = Math.max(0, hp - target.getHealth());
        double spiritLost = Math.max(0, shp - HealingService.spiritualHealth(target));
        Component message = healthLost + spiritLost > 0.0
                ? Component.translatable(PREFIX + "lance_hit", target.getDisplayName(), number(healthLost), number(spiritLost))
                : Component.translatable(PREFIX + "lance_blocked", target.getDisplayName());
        player.displayClientMessage(message, true);
    }

    private static String number(double value) {
        // Whole values print with no decimals and others with one, using the root locale so the
        // mark is always a dot: 5.0 gives "5" and 3.14 gives "3.1".
        return String.format(Locale.ROOT, value == Math.rint(value) ? "%.0f" : "%.1f", value);
    }
}
