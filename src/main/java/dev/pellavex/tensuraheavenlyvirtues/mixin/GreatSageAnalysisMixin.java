/*
 * Cancels the Great Sage analysis start whenever GreatSageCompat.blockAnalysis reports a block for
 * the player and ability, and otherwise lets start run unchanged. @Pseudo allows the target class
 * to be absent.
 */
package dev.pellavex.tensuraheavenlyvirtues.mixin;

import dev.pellavex.tensuraheavenlyvirtues.compat.GreatSageCompat;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.dedek.greatsage.server.AnalysisManager", remap = false)
abstract class GreatSageAnalysisMixin {
    @Inject(method = "start", at = @At("HEAD"), cancellable = true)
    private static void heavenlyVirtues$guardAnalysis(ServerPlayer player, String ability, CallbackInfo callback) {
        // Cancelling at HEAD skips the whole original method, so no part of the analysis begins.
        if (GreatSageCompat.blockAnalysis(player, ability)) callback.cancel();
    }
}
