// Stand-in for Tensura's Skill: a ManasSkill with a type (extra to ultimate), acquisition cost and Tensura's gates.
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

public class Skill extends ManasSkill {
    /** Default max mastery and acquiring magicule cost per type. */
    public enum SkillType {
        EXTRA(100, 5_000), UNIQUE(200, 20_000), ULTIMATE(500, 100_000);

        private final int maxMastery;
        private final double acquiringCost;

        SkillType(int maxMastery, double acquiringCost) {
            this.maxMastery = maxMastery;
            this.acquiringCost = acquiringCost;
        }
    }

    private final SkillType type;

    public Skill(SkillType type) { this.type = type; }

    public SkillType getType() { return type; }

    @Override public int getMaxMastery() { return type.maxMastery; }
    public double getDefaultAcquiringMagiculeCost() { return type.acquiringCost; }
    @Override public double getCachedAcquiringMpCost() { return getDefaultAcquiringMagiculeCost(); }

    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity owner) { return true; }
    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity owner, int mode) { return instance.getMastery() >= 0; }
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity owner) { return instance.getMastery() >= 0; }

    /** Damage of this skill caused (and dealt directly) by the owner, tagged with this skill's type. */
    public DamageSource createSource(ManasSkillInstance instance, LivingEntity owner, ResourceKey<DamageType> damageType, int mode) {
        DamageSource source = new DamageSource(damageType, owner, owner);
        source.tensura$setSkillType(type);
        return source;
    }
}
