// Stand-in for Tensura's TensuraDamageSource: the skill type a DamageSource was made by (mixed into DamageSource).
package io.github.manasmods.tensura.damage;

import io.github.manasmods.tensura.ability.skill.Skill;

public interface TensuraDamageSource {
    Skill.SkillType tensura$getSkillType();
    void tensura$setSkillType(Skill.SkillType type);
}
