// Stand-in for ManasCore's TickingSkill: skills whose key is being held, ticked by SkillAPI until released.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

public final class TickingSkill {
    private static final Map<LivingEntity, List<TickingSkill>> HELD = Collections.synchronizedMap(new WeakHashMap<>());
    private final ManasSkill skill;
    private final int key;
    private int heldTicks;

    private TickingSkill(ManasSkill skill, int key) {
        this.skill = skill;
        this.key = key;
    }

    /** Starts holding a learned skill: it is ticked every server tick and its held attribute modifiers are applied. */
    public static void addTickingSkill(LivingEntity owner, ManasSkill skill, int mode, int key) {
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(owner).getSkill(skill).orElse(null);
        if (instance == null || held(owner).stream().anyMatch(entry -> entry.skill == skill)) return;
        held(owner).add(new TickingSkill(skill, key));
        instance.addHeldAttributeModifiers(owner, key);
    }

    /** Ends a hold; true when the skill was held. */
    public static boolean removeTickingSkill(LivingEntity owner, ManasSkill skill) {
        return held(owner).removeIf(entry -> entry.skill == skill);
    }

    public static List<ManasSkill> getHeldSkills(LivingEntity owner) {
        return held(owner).stream().map(entry -> entry.skill).toList();
    }

    private static List<TickingSkill> held(LivingEntity owner) {
        return HELD.computeIfAbsent(owner, key -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** One server tick: onHeld for each hold; a hold ends (onRelease) when onHeld says so or the max held time is reached. */
    static void tick(LivingEntity owner, SkillStorage storage) {
        for (TickingSkill entry : List.copyOf(held(owner))) {
            ManasSkillInstance instance = storage.getSkill(entry.skill).orElse(null);
            if (instance == null) {
                removeTickingSkill(owner, entry.skill);
                continue;
            }
            entry.heldTicks++;
            if (!instance.onHeld(owner, entry.heldTicks, entry.key)
                    || entry.heldTicks >= entry.skill.getMaxHeldTime(instance, owner)) {
                instance.onRelease(owner, entry.heldTicks, entry.key, 0);
            }
        }
    }
}
