/*
 * Cancels the registration of a held ticking skill at its very start whenever the skill is a
 * heavenly virtue skill. Such skills never enter that registration through this method.
 */
package dev.pellavex.tensuraheavenlyvirtues.mixin;

import dev.pellavex.tensuraheavenlyvirtues.skill.HeavenlyVirtueSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.TickingSkill;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps heavenly virtue skills from being registered as held ticking skills. */
@Mixin(value = TickingSkill.class, remap = false)
abstract class TickingSkillMixin {
    @Inject(method = "addTickingSkill", at = @At("HEAD"), cancellable = true)
    private static void heavenlyVirtues$skipEmptyHold(LivingEntity owner, ManasSkill skill, int mode, int key,
                                                      CallbackInfo callback) {
        // Any other skill falls through to the normal registration, and mode and key are not
        // looked at here.
        if (skill instanceof HeavenlyVirtueSkill) callback.cancel();
    }
}
