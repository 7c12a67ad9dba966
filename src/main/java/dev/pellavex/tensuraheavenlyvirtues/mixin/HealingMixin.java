/*
 * Hooks three LivingEntity paths for entities that have virtue state in VirtueRuntime. Adding,
 * updating or removing an effect schedules a modifier refresh for the next tick. Heal reports the
 * health actually gained to HealingService. Server-side travel reports the position before the
 * move to the runtime, but only when that state tracks movement.
 */
package dev.pellavex.tensuraheavenlyvirtues.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.pellavex.tensuraheavenlyvirtues.runtime.HealingService;
import dev.pellavex.tensuraheavenlyvirtues.runtime.VirtueRuntime;
import dev.pellavex.tensuraheavenlyvirtues.runtime.VirtueState;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Refreshes modifiers on effect changes, reports actual healing and tracks movement of virtue holders. */
@Mixin(LivingEntity.class)
public abstract class HealingMixin {
    @Inject(method = {"onEffectAdded", "onEffectUpdated", "onEffectRemoved"}, at = @At("RETURN"))
    private void heavenlyVirtues$changedEffect(CallbackInfo ci) {
        LivingEntity entity = (LivingEntity) (Object) this;
        VirtueRuntime runtime = VirtueRuntime.peek(entity);
        if (runtime != null && runtime.find(entity) != null) {
            // The refresh is deferred to the next tick instead of running inside the effect
            // callback. Using peek and checking find means entities with no runtime or no state
            // are skipped.
            runtime.schedule(entity, "buff-refresh", runtime.now() + 1, () -> runtime.updateModifiers(entity));
        }
    }

    @WrapMethod(method = "heal")
    private void heavenlyVirtues$healing(float amount, Operation<Void> original) {
        LivingEntity entity = (LivingEntity) (Object) this;
        float before = entity.getHealth();
        original.call(amount);
        // The gain is the health after the original call minus the health before it, so only
        // healing that landed is reported, and a negative difference is clamped to 0. Example: 18
        // health, heal 5 and max 20 gives 2.
        HealingService.observed(entity, Math.max(0, entity.getHealth() - before), false);
    }

    @WrapMethod(method = "travel")
    private void heavenlyVirtues$movement(Vec3 input, Operation<Void> original) {
        LivingEntity entity = (LivingEntity) (Object) this;
        if (entity.level().isClientSide) {
            original.call(input);
            return;
        }
        VirtueRuntime runtime = VirtueRuntime.peek(entity);
        VirtueState state = runtime == null ? null : runtime.find(entity);
        // When the squared horizontal input is below 1e-8, tracking is skipped, so an entity
        // standing still never reports movement.
        if (state == null || !state.movementTracked || input.horizontalDistanceSqr() < 1.0E-8) {
            original.call(input);
            return;
        }
        Vec3 before = entity.position();
        original.call(input);
        runtime.movement(entity, before);
    }
}
