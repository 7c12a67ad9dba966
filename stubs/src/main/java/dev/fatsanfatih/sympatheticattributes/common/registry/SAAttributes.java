// Stand-in for SympatheticAttributes' SAAttributes: its own attributes, registered in BuiltInRegistries.ATTRIBUTE.
package dev.fatsanfatih.sympatheticattributes.common.registry;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;

public final class SAAttributes {
    /** Attack damage bonus as a fraction (0.1 = +10%). */
    public static final Holder<Attribute> ATTACK_DAMAGE_PERCENT = Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE,
            ResourceLocation.fromNamespaceAndPath("sympatheticattributes", "attack_damage_percent"),
            new Attribute(0));

    private SAAttributes() {}
}
