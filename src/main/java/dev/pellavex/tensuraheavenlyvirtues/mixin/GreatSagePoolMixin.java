/*
 * Passes the addon gift list returned by ReincarnationPool.addons through
 * GreatSageCompat.filterPool and returns the filtered list instead. @Pseudo lets the mixin be
 * skipped when that class is absent.
 */
package dev.pellavex.tensuraheavenlyvirtues.mixin;

import dev.dedek.greatsage.ReincarnationPool;
import dev.pellavex.tensuraheavenlyvirtues.compat.GreatSageCompat;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.dedek.greatsage.ReincarnationPool", remap = false)
abstract class GreatSagePoolMixin {
    @Inject(method = "addons", at = @At("RETURN"), cancellable = true)
    private static void heavenlyVirtues$filterAddonPool(CallbackInfoReturnable<List<ReincarnationPool.Gift>> callback) {
        // Injected at RETURN, so the original list is already built, and every caller of addons
        // receives the filtered result instead.
        callback.setReturnValue(GreatSageCompat.filterPool(callback.getReturnValue()));
    }
}
