// Stand-in for Tensura's ReincarnationMenu: the Unique skills offered at reincarnation (first and second pick).
package io.github.manasmods.tensura.menu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;

public final class ReincarnationMenu {
    private ReincarnationMenu() {}

    /** Every registered Unique skill, in registration order. */
    public static List<ManasSkill> getSkillPool() {
        return SkillAPI.getSkillRegistry().stream()
                .filter(skill -> skill instanceof Skill tensura && tensura.getType() == Skill.SkillType.UNIQUE).toList();
    }

    /** The pool of the second pick: the same registered Unique skills. */
    public static List<ManasSkill> getSecondSkillPool() {
        return getSkillPool();
    }
}
