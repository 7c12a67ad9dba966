/*
 * Wraps the spiritual health setter so the value is read before and after the real call. The
 * difference is then reported to the healing service with the flag set to true.
 */
package dev.pellavex.tensuraheavenlyvirtues.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.pellavex.tensuraheavenlyvirtues.runtime.HealingService;

import io.github.manasmods.tensura.storage.ep.ExistenceStorage;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Reports any increase of spiritual health as spiritual healing. */
@Mixin(value = ExistenceStorage.class, remap = false)
public abstract class SpiritualHealingMixin {
    @Shadow protected abstract LivingEntity getOwner();
    @Shadow public abstract double getSpiritualHealth();

    @WrapMethod(method = "setSpiritualHealth")
    private void heavenlyVirtues$healing(double spiritualHealth, Operation<Void> original) {
        // Must be read before the call, because the setter overwrites it.
        var before = this.getSpiritualHealth();
        original.call(spiritualHealth);
        var owner = this.getOwner();
        // Decreases are clamped to zero, so a drop still reports with amount 0. For example, 40 to
        // 55 reports 15, and 55 to 40 reports 0. With a null owner the value is still set but
        // nothing is reported.
        if (owner != null) HealingService
                .observed(owner, Math.max(0.0, this.getSpiritualHealth() - before), true);
    }
}
