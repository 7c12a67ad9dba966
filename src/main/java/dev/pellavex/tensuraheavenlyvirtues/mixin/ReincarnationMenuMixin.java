/*
 * Passes the list returned by each of the reincarnation menu's two skill-pool getters through
 * SkillPools.include with the matching Config.Pool, FIRST or SECOND. The result replaces the
 * original list.
 */
package dev.pellavex.tensuraheavenlyvirtues.mixin;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.SkillPools;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.menu.ReincarnationMenu;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ReincarnationMenu.class, remap = false)
abstract class ReincarnationMenuMixin {
    @Inject(method = "getSkillPool", at = @At("RETURN"), cancellable = true)
    private static void heavenlyVirtues$firstPool(CallbackInfoReturnable<List<ManasSkill>> callback) {
        // Injected at RETURN, so include works on the finished pool and every caller receives its
        // result.
        callback.setReturnValue(SkillPools.include(callback.getReturnValue(), Config.Pool.FIRST));
    }

    @Inject(method = "getSecondSkillPool", at = @At("RETURN"), cancellable = true)
    private static void heavenlyVirtues$secondPool(CallbackInfoReturnable<List<ManasSkill>> callback) {
        callback.setReturnValue(SkillPools.include(callback.getReturnValue(), Config.Pool.SECOND));
    }
}
