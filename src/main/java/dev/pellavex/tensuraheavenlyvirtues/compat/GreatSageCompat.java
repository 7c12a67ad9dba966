/*
 * Applies this mod's per-virtue settings to the Great Sage integration. Reincarnation gift pools
 * drop virtues that are not allowed in the GREAT_SAGE pool. Analysis requests for a disabled
 * virtue are refused with a chat message. On login, analyses already running for a now-disabled
 * virtue are cancelled. Each path turns a skill id into a Virtue through virtue(), and a null
 * result counts as a foreign skill that is left alone.
 */
package dev.pellavex.tensuraheavenlyvirtues.compat;

import dev.dedek.greatsage.ReincarnationPool;
import dev.dedek.greatsage.server.AnalysisManager;
import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class GreatSageCompat {
    private GreatSageCompat() {}

    /**
     * The id is trimmed before parsing, and a null id short-circuits to null, so callers treat it
     * as a non-virtue.
     */
    private static Virtue virtue(String skillId) {
        return skillId == null ? null
                : Virtue.fromId(ResourceLocation.tryParse(skillId.trim()));
    }

    /** Leaves every non-Heavenly-Virtue reward untouched. */
    public static List<ReincarnationPool.Gift> filterPool(List<ReincarnationPool.Gift> original) {
        // The stream keeps the original gift order, and Stream.toList returns an unmodifiable
        // list.
        return original.stream().filter(gift -> {
            Virtue virtue = virtue(gift.unique());
            return virtue == null || Config.inPool(virtue, Config.Pool.GREAT_SAGE);
        }).toList();
    }

    /** Returns true when a disabled virtue must not be analysed. */
    public static boolean blockAnalysis(ServerPlayer player, String skillId) {
        Virtue virtue = virtue(skillId);
        if (virtue != null && !Config.enabled(virtue)) {
            player.sendSystemMessage(Component.translatable(
                    "tensuraheavenlyvirtues.message.skill_disabled"));
            return true;
        }
        return false;
    }

    /** Cancels running analyses of virtues that are now disabled. */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are checked; any other entity leaves the method at once.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Set<String> running = AnalysisManager.analysedSkills(player);
        for (Virtue virtue : Virtue.values()) {
            // Matching uses the exact string form of the id, without the trimming that virtue()
            // applies.
            String skillId = virtue.id().toString();
            if (running.contains(skillId) && !Config.enabled(virtue)) {
                AnalysisManager.cancel(player, skillId);
            }
        }
    }
}
