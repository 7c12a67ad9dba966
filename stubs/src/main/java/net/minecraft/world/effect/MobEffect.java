// Stand-in for Minecraft's MobEffect: a beneficial or harmful effect with optional attribute modifiers.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final boolean beneficial;
    private final Map<Holder<Attribute>, AttributeModifier> modifiers = new LinkedHashMap<>();

    public MobEffect(boolean beneficial) { this.beneficial = beneficial; }

    public boolean isBeneficial() { return beneficial; }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amountPerLevel, AttributeModifier.Operation operation) {
        modifiers.put(attribute, new AttributeModifier(id, amountPerLevel, operation));
        return this;
    }

    /** The modifiers this effect applies at the given amplifier, scaled by level as vanilla does. */
    public void createModifiers(int amplifier, BiConsumer<Holder<Attribute>, AttributeModifier> output) {
        modifiers.forEach((attribute, template) -> output.accept(attribute,
                new AttributeModifier(template.id(), template.amount() * (amplifier + 1), template.operation())));
    }
}
