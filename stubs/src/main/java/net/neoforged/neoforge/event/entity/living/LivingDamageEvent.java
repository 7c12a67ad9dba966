// Stand-in for NeoForge's LivingDamageEvent: Pre may change the damage about to be applied, Post reports what was.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/**
 * Keeps one damage figure and its source, without NeoForge's DamageContainer or its original and
 * reduced amounts.
 */
public abstract class LivingDamageEvent extends Event {
    private final LivingEntity entity;
    private final DamageSource source;
    protected float newDamage;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source, float damage) {
        this.entity = entity;
        this.source = source;
        this.newDamage = damage;
    }

    public LivingEntity getEntity() { return entity; }
    public DamageSource getSource() { return source; }
    public float getNewDamage() { return newDamage; }

    public static class Pre extends LivingDamageEvent {
        public Pre(LivingEntity entity, DamageSource source, float damage) { super(entity, source, damage); }

        public void setNewDamage(float damage) { newDamage = damage; }
    }

    public static class Post extends LivingDamageEvent {
        public Post(LivingEntity entity, DamageSource source, float damage) { super(entity, source, damage); }
    }
}
