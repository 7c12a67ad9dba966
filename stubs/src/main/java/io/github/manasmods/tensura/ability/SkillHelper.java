// Stand-in for Tensura's SkillHelper: acquiring skills (SKILL_LEARNING) and taking them from others (SKILL_PLUNDER).
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class SkillHelper {
    private SkillHelper() {}

    /**
     * Acquires a skill: not already known, a Tensura skill's canLearnSkill, SKILL_LEARNING (with the acquiring MP
     * cost; cancelled: false), then the storage's learnSkill (UNLOCK_SKILL). removeTime is passed on to listeners.
     */
    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance skill, int removeTime, MutableComponent message) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        if (storage.getSkill(skill.getSkill()).isPresent()
                || skill.getSkill() instanceof Skill tensura && !tensura.canLearnSkill(skill, entity)
                || TensuraSkillEvents.SKILL_LEARNING.invoker().learn(skill, entity, removeTime,
                        skill.getSkill().getCachedAcquiringMpCost(), message).isFalse()) return false;
        return storage.learnSkill(skill, message);
    }

    /**
     * Takes a skill from victim for thief: SKILL_PLUNDER (cancelled: false); a theft makes the victim forget it. The
     * thief acquires a fresh instance through learnSkill. True when the thief learned it.
     */
    public static boolean plunderSkill(LivingEntity victim, LivingEntity thief, ResourceLocation skillId, boolean theft) {
        ManasSkillInstance taken = SkillAPI.getSkillsFrom(victim).getSkill(skillId).orElse(null);
        if (taken == null || SkillAPI.getSkillsFrom(thief).getSkill(skillId).isPresent()
                || TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(victim, thief, theft, taken).isFalse()) return false;
        if (theft) SkillAPI.getSkillsFrom(victim).forgetSkill(skillId, null);
        return learnSkill(thief, taken.getSkill().createDefaultInstance(), 0, null);
    }
}
