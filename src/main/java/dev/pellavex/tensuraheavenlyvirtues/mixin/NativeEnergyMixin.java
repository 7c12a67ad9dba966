/*
 * Takes over three Tensura EnergyHelper checks at their head whenever
 * EnergyService.interceptNative accepts the entity. The boolean out-of-energy check returns
 * nativePayment's result directly. The two consuming checks act only when their minimum is 0. They
 * charge the amount purely as magicules or purely as aura and return a nonzero amount on failure
 * or 0 when paid. Entities that are not intercepted fall through to Tensura's own code.
 */
package dev.pellavex.tensuraheavenlyvirtues.mixin;

import dev.pellavex.tensuraheavenlyvirtues.runtime.EnergyService;

import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hands Tensura's native energy checks to EnergyService when it intercepts the entity. */
@Mixin(value = EnergyHelper.class, remap = false)
public abstract class NativeEnergyMixin {
    @Inject(method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;DD)Z",
            at = @At("HEAD"), cancellable = true)
    private static void heavenlyVirtues$payment(LivingEntity entity, double aura, double magicules,
                                                CallbackInfoReturnable<Boolean> callback) {
        if (EnergyService.interceptNative(entity)) {
            // The returned value replaces Tensura's answer, so true means the entity counts as out
            // of energy.
            callback.setReturnValue(EnergyService.nativePayment(entity, aura, magicules));
        }
    }

    @Inject(method = "isOutOfMagiculeConsuming(Lnet/minecraft/world/entity/LivingEntity;DD)D",
            at = @At("HEAD"), cancellable = true)
    private static void heavenlyVirtues$magicule(LivingEntity entity, double amount, double minimum,
                                                 CallbackInfoReturnable<Double> callback) {
        // A nonzero minimum leaves the call to Tensura's own logic.
        if (EnergyService.interceptNative(entity) && minimum == 0) {
            // A failed payment returns at least 1, so callers see a nonzero amount even for
            // tiny costs, and a paid one returns 0. Example: amount 0.4 gives 1, amount 25 gives
            // 25.
            callback.setReturnValue(EnergyService.nativePayment(entity, 0, amount) ? Math.max(1, amount) : 0);
        }
    }

    @Inject(method = "isOutOfAuraConsuming(Lnet/minecraft/world/entity/LivingEntity;DD)D",
            at = @At("HEAD"), cancellable = true)
    private static void heavenlyVirtues$aura(LivingEntity entity, double amount, double minimum,
                                             CallbackInfoReturnable<Double> callback) {
        if (EnergyService.interceptNative(entity) && minimum == 0) {
            // Follows the same rule as the magicule hook, but the amount is charged as aura. On
            // failure, amount 0.4 gives 1, and any paid amount gives 0.
            callback.setReturnValue(EnergyService.nativePayment(entity, amount, 0) ? Math.max(1, amount) : 0);
        }
    }
}
