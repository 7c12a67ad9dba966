// Stand-in for Minecraft's LivingEntity: health, attributes, effects, damage with NeoForge's damage events, death and healing.
package net.minecraft.world.entity;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private float lastHurt;
    private boolean dead;
    private int deathTime;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }

    public float getHealth() { return health; }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void setHealth(float value) { health = Math.max(0.0F, Math.min(getMaxHealth(), value)); }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }
    public boolean hasInfiniteMaterials() { return false; }

    public void heal(float amount) {
        // Posts no LivingHealEvent, unlike NeoForge's heal.
        if (health > 0.0F) setHealth(health + amount);
    }

    /** Moves the entity by the given input, as its movement code would. */
    public void travel(Vec3 input) {
        // Moves by the input as it is, whereas vanilla's travel turns input into velocity with
        // gravity, friction and fluid drag.
        move(input);
    }

    public boolean canAttack(LivingEntity target) {
        return target.isAlive() && !target.isSpectator() && !(target instanceof Player player && player.isCreative());
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level || other.getEyePosition().distanceToSqr(getEyePosition()) > 128 * 128) return false;
        return level.clip(new ClipContext(getEyePosition(), other.getEyePosition(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    public boolean isInvisible() { return effects.containsKey(MobEffects.INVISIBILITY); }

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    /** Applies an effect after ManasCore's LIVING_EFFECT_ADDED listeners had their say; an existing one is updated. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        // Skips vanilla's canBeAffected check and posts neither of NeoForge's
        // MobEffectEvent.Applicable and MobEffectEvent.Added.
        Changeable<MobEffectInstance> changeable = Changeable.of(effect);
        EventResult result = EntityEvents.LIVING_EFFECT_ADDED.invoker().addEffect(this, source, changeable);
        if (result.isFalse() || changeable.get() == null) return false;
        effect = changeable.get();
        MobEffectInstance existing = effects.get(effect.getEffect());
        if (existing == null) {
            effects.put(effect.getEffect(), effect);
            onEffectAdded(effect, source);
            return true;
        }
        if (existing.update(effect)) onEffectUpdated(existing, true, source);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = effects.remove(effect);
        if (removed == null) return false;
        onEffectRemoved(removed);
        return true;
    }

    protected void onEffectAdded(MobEffectInstance effect, Entity source) {
        effect.getEffect().value().createModifiers(effect.getAmplifier(), (attribute, modifier) -> getAttribute(attribute).addOrReplacePermanentModifier(modifier));
    }

    protected void onEffectUpdated(MobEffectInstance effect, boolean reapply, Entity source) {
        if (reapply) onEffectAdded(effect, source);
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        effect.getEffect().value().createModifiers(effect.getAmplifier(), (attribute, modifier) -> getAttribute(attribute).removeModifier(modifier.id()));
    }

    /**
     * Deals damage: a second hit inside the invulnerability window only deals what exceeds the last one.
     * LivingDamageEvent.Pre may change the amount, Post reports it, and health at 0 means death.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level.isClientSide || !isAlive() || amount <= 0.0F) return false;
        float damage = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            damage = amount - lastHurt;
        } else {
            invulnerableTime = 20;
        }
        lastHurt = amount;
        // Skips LivingIncomingDamageEvent, armor, resistance and absorption, which vanilla and
        // NeoForge apply before this point, so the Pre event sees the raw amount.
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, damage));
        float dealt = Math.max(0.0F, pre.getNewDamage());
        if (dealt > 0.0F) setHealth(health - dealt);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, dealt));
        if (health <= 0.0F) die(source);
        return true;
    }

    /** Death: cancelled by a cancelled LivingDeathEvent or an interrupting DEATH_EVENT_LAST listener. */
    public void die(DamageSource source) {
        if (dead) return;
        health = 0.0F;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this)).isCanceled()) return;
        if (EntityEvents.DEATH_EVENT_LAST.invoker().die(this, source).isFalse()) return;
        // Drops no loot or experience and credits no killer, unlike vanilla's die.
        if (health <= 0.0F) dead = true;
    }

    public boolean isDead() { return dead; }

    @Override
    public void tick() {
        super.tick();
        for (MobEffectInstance effect : List.copyOf(effects.values())) {
            if (!effect.tick() && effects.get(effect.getEffect()) == effect) removeEffect(effect.getEffect());
        }
        if (dead && !(this instanceof Player) && ++deathTime >= 20) discard();
    }
}
