// Stand-in for Tensura's TensuraMobEffectInstance: source entity, source skill, tag and override flag of an effect (mixed into MobEffectInstance).
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public interface TensuraMobEffectInstance {
    boolean tensura$hasAbility();
    ManasSkillInstance tensura$getSourceAbility();
    void tensura$setSourceAbility(ManasSkillInstance ability);
    boolean tensura$hasSource();
    Entity tensura$getSource();
    void tensura$setSource(Entity source);
    boolean tensura$hasTag();
    CompoundTag tensura$getTag();
    void tensura$setTag(CompoundTag tag);
    boolean tensura$shouldOverride();
    void tensura$setOverride(boolean override);
}
