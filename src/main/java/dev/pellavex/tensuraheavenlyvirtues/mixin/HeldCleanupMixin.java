/*
 * After ManasSkill removes a skill's attribute modifiers, the holder's VirtueRuntime rebuilds its
 * modifiers on the server, but only when the holder has the Perfect Execution effect. This keeps
 * that feature's modifiers in place after the removal.
 */
package dev.pellavex.tensuraheavenlyvirtues.mixin;

import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.runtime.VirtueRuntime;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reapplies Perfect Execution modifiers after a skill's attribute modifiers are removed. */
@Mixin(value = ManasSkill.class, remap = false)
public abstract class HeldCleanupMixin {
    @Inject(method = "removeAttributeModifiers", at = @At("RETURN"))
    private void heavenlyVirtues$castingEnd(ManasSkillInstance instance, LivingEntity holder, int id, CallbackInfo callback) {
        // Running at RETURN means the update sees the attributes left after the removal. Holders
        // on the client side are skipped.
        if (!holder.level().isClientSide && VirtueRuntime.get(holder).hasEffect(holder, Feature.PERFECT_EXECUTION)) {
            VirtueRuntime.get(holder).updateModifiers(holder);
        }
    }
}
