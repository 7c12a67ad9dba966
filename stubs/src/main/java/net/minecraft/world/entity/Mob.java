// Stand-in for Minecraft's Mob: a living entity with an attack target (changes go through ManasCore's target event).
package net.minecraft.world.entity;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private LivingEntity target;

    public Mob(EntityType<?> type, Level level) {
        super(type, level);
    }

    public LivingEntity getTarget() { return target; }

    /** Listeners may change or clear the new target; what they leave is the target. */
    public void setTarget(LivingEntity target) {
        Changeable<LivingEntity> changeable = Changeable.of(target);
        EntityEvents.LIVING_CHANGE_TARGET_LATE.invoker().changeTarget(this, changeable);
        this.target = changeable.get();
    }

    /** A melee hit on the target, as the mob's attack goal makes. */
    public boolean doHurtTarget(Entity target) {
        return target.hurt(new DamageSource(DamageTypes.MOB_ATTACK, this, this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }
}
