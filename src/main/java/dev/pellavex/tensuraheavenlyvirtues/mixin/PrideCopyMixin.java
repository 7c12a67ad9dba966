/*
 * Multiplies the copy values returned by Pride's copyOnDamage and copyOnEffect by
 * CopyProtection.remaining for the source and the victim. Damage copies take the source from the
 * damage source's entity. Effect copies read a source that the wrapped onEffectAdded stores in
 * CopyProtection for the length of its original call and then restores.
 */
package dev.pellavex.tensuraheavenlyvirtues.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.pellavex.tensuraheavenlyvirtues.runtime.CopyProtection;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.unique.PrideSkill;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Scales Pride's copy results by the copy protection remaining against the source. */
@Mixin(value = PrideSkill.class, remap = false)
public abstract class PrideCopyMixin {
    @Inject(method = "copyOnDamage", at = @At("RETURN"), cancellable = true)
    private void heavenlyVirtues$damage(LivingEntity victim, ManasSkillInstance pride, ManasSkillInstance copied,
                                        DamageSource source, CallbackInfoReturnable<Double> callback) {
        // Damage without a living causing entity keeps Pride's value unchanged. Example: a value
        // of 0.8 with 0.5 protection remaining gives 0.4.
        if (source.getEntity() instanceof LivingEntity damager) {
            callback.setReturnValue(callback.getReturnValue() * CopyProtection.remaining(damager, victim, false));
        }
    }

    @Inject(method = "copyOnEffect", at = @At("RETURN"), cancellable = true)
    private void heavenlyVirtues$effect(LivingEntity victim, ManasSkillInstance pride, ManasSkill copied,
                                        CallbackInfoReturnable<Double> callback) {
        // Unlike the damage hook, this one always scales, using whatever source is set at that
        // moment. Inside onEffectAdded, that source is null when the effect's applier is not a
        // living entity.
        callback.setReturnValue(callback.getReturnValue() * CopyProtection.remaining(CopyProtection.source(), victim, false));
    }

    @WrapMethod(method = "onEffectAdded")
    private boolean heavenlyVirtues$source(ManasSkillInstance pride, LivingEntity victim, Entity source,
                                           Changeable<MobEffectInstance> effect, Operation<Boolean> original) {
        // setSource returns the previous source, which is kept so the value can be restored.
        LivingEntity previous = CopyProtection.setSource(source instanceof LivingEntity living ? living : null);
        try {
            return original.call(pride, victim, source, effect);
        } finally {
            // Restoring the previous source in finally keeps nested calls correct and undoes the
            // change even if the original throws.
            CopyProtection.setSource(previous);
        }
    }
}
