/*
 * Stops Tensura's SkillHelper.learnSkill at its head for any skill that SkillGuards.disabled
 * rejects. It returns false, so the learn call reports failure and the original code never runs.
 * All other skills are learned as usual.
 */
package dev.pellavex.tensuraheavenlyvirtues.mixin;

import dev.pellavex.tensuraheavenlyvirtues.SkillGuards;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SkillHelper.class, remap = false)
abstract class SkillHelperMixin {
    /**
     * The full descriptor selects the overload that takes an entity, a skill instance, an int
     * removal time and a message.
     */
    @Inject(method = "learnSkill(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;ILnet/minecraft/network/chat/MutableComponent;)Z",
            at = @At("HEAD"), cancellable = true)
    private static void heavenlyVirtues$guardAcquisition(LivingEntity entity, ManasSkillInstance skill, int removeTime,
                                                         MutableComponent message, CallbackInfoReturnable<Boolean> callback) {
        if (SkillGuards.disabled(skill)) callback.setReturnValue(false);
    }
}
