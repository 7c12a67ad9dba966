// Stand-in for Minecraft's DamageSource (with the skill type Tensura mixes into it).
package net.minecraft.world.damagesource;

import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource implements TensuraDamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity causingEntity;
    private Skill.SkillType skillType;

    /**
     * Takes a type key rather than vanilla's Holder, and drops directEntity, which vanilla keeps
     * for getDirectEntity.
     */
    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }

    public boolean is(ResourceKey<DamageType> key) { return type == key; }
    public Entity getEntity() { return causingEntity; }

    @Override public Skill.SkillType tensura$getSkillType() { return skillType; }
    @Override public void tensura$setSkillType(Skill.SkillType value) { skillType = value; }

    @Override public String toString() { return "DamageSource(" + type.location() + ")"; }
}
