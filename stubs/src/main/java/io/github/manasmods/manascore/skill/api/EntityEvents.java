// Stand-in for ManasCore's EntityEvents: effect, targeting and death hooks the host posts (an interrupting result cancels).
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class EntityEvents {
    /** Posted by LivingEntity.addEffect; a listener may replace the effect or set it to null. */
    public static final Event<LivingEffectAdded> LIVING_EFFECT_ADDED = EventFactory.createEventResult();
    /** Posted by Mob.setTarget after the other target hooks. */
    public static final Event<LivingChangeTarget> LIVING_CHANGE_TARGET_LATE = EventFactory.createEventResult();
    /** Posted by LivingEntity.die, last. */
    public static final Event<LivingDeath> DEATH_EVENT_LAST = EventFactory.createEventResult();

    private EntityEvents() {}

    public interface LivingEffectAdded {
        EventResult addEffect(LivingEntity owner, Entity source, Changeable<MobEffectInstance> effect);
    }

    public interface LivingChangeTarget {
        EventResult changeTarget(LivingEntity owner, Changeable<LivingEntity> target);
    }

    public interface LivingDeath {
        EventResult die(LivingEntity owner, DamageSource source);
    }
}
