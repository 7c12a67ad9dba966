package dev.pellavex.tensuraheavenlyvirtues.mixin;

import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the hidden effect nested inside a MobEffectInstance. */
@Mixin(MobEffectInstance.class)
public interface EffectDataAccessor {
    /**
     * Generated getter for the private hiddenEffect field, under a mod-prefixed name to avoid
     * clashes.
     */
    @Accessor("hiddenEffect")
    MobEffectInstance heavenlyVirtues$hiddenEffect();
}
