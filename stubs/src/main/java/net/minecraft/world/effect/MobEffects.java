// Stand-in for Minecraft's MobEffects: a few vanilla effects, registered so tags and holders resolve.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", new MobEffect(true)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, ResourceLocation.parse("effect.speed"), 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", new MobEffect(false)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, ResourceLocation.parse("effect.slowness"), -0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength", new MobEffect(true)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, ResourceLocation.parse("effect.strength"), 3.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> WEAKNESS = register("weakness", new MobEffect(false)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, ResourceLocation.parse("effect.weakness"), -4.0, AttributeModifier.Operation.ADD_VALUE));
    /**
     * A plain effect here, with none of vanilla poison's per-tick damage.
     */
    public static final Holder<MobEffect> POISON = register("poison", new MobEffect(false));
    public static final Holder<MobEffect> BLINDNESS = register("blindness", new MobEffect(false));
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", new MobEffect(true));

    private MobEffects() { }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.parse(name), effect);
    }
}
