// Stand-in for GreatSage's AnalysisManager: the skill analyses each player has running.
package dev.dedek.greatsage.server;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class AnalysisManager {
    /** Kept by player UUID, so analyses outlive a relog. */
    private static final Map<UUID, Set<String>> RUNNING = new ConcurrentHashMap<>();

    private AnalysisManager() {}

    /** Starts analysing a registered skill; the id is kept in "namespace:path" form. Unknown ids are ignored. */
    public static void start(ServerPlayer player, String ability) {
        ResourceLocation id = ability == null ? null : ResourceLocation.tryParse(ability.trim());
        if (id == null || SkillAPI.getSkillRegistry().get(id) == null) return;
        RUNNING.computeIfAbsent(player.getUUID(), key -> ConcurrentHashMap.newKeySet()).add(id.toString());
    }

    public static Set<String> analysedSkills(ServerPlayer player) {
        return Set.copyOf(RUNNING.getOrDefault(player.getUUID(), Set.of()));
    }

    /** True when that analysis was running. */
    public static boolean cancel(ServerPlayer player, String skillId) {
        Set<String> running = RUNNING.get(player.getUUID());
        return running != null && running.remove(skillId);
    }
}
