package dev.pellavex.tensuraheavenlyvirtues;

import dev.pellavex.tensuraheavenlyvirtues.skill.HeavenlyVirtueSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Rebuilds Tensura's random pool from the current server configuration. */
public final class SkillPools {
    private SkillPools() {}

    /**
     * Keeps this addon's skills only when configured for the pool, without
     * duplicates, and appends configured ones that are missing. Other skills
     * are preserved.
     */
    public static List<ManasSkill> include(List<ManasSkill> original, Config.Pool pool) {
        // Sized for the original list plus at most one entry per virtue.
        List<ManasSkill> result = new ArrayList<>(original.size() + Virtue.values().length);
        Set<ResourceLocation> added = new HashSet<>();
        for (ManasSkill skill : original) {
            if (skill instanceof HeavenlyVirtueSkill virtue) {
                // Duplicates are detected by virtue id. The first kept occurrence stays in its
                // original position, and later copies or unconfigured entries are dropped.
                if (Config.inPool(virtue.virtue(), pool) && added.add(virtue.virtue().id())) {
                    result.add(skill);
                }
            } else {
                // A null entry would be added here and then make List.copyOf throw a
                // NullPointerException.
                result.add(skill);
            }
        }
        for (Virtue virtue : Virtue.values()) {
            // Configured virtues absent from the original list are appended in Virtue declaration
            // order.
            if (Config.inPool(virtue, pool) && added.add(virtue.id())) {
                result.add(VirtueSkills.get(virtue));
            }
        }
        // The returned list is immutable. Callers needing to modify it must copy it.
        return List.copyOf(result);
    }
}
