// Stand-in for Tensura's TensuraAttributes: its attributes, registered in BuiltInRegistries.ATTRIBUTE.
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;

public final class TensuraAttributes {
    public static final Holder<Attribute> MAX_MAGICULE = register("max_magicule", 10_000);
    public static final Holder<Attribute> MAX_AURA = register("max_aura", 10_000);
    public static final Holder<Attribute> MAX_SPIRITUAL_HEALTH = register("max_spiritual_health", 1_000);
    public static final Holder<Attribute> MAGICULE_REGENERATION_MULTIPLIER = register("magicule_regeneration_multiplier", 1);
    public static final Holder<Attribute> AURA_REGENERATION_MULTIPLIER = register("aura_regeneration_multiplier", 1);
    public static final Holder<Attribute> PRESENCE_CONCEALMENT = register("presence_concealment", 0);
    public static final Holder<Attribute> PRESENCE_SENSE = register("presence_sense", 0);
    public static final Holder<Attribute> PRESENCE_SENSE_RADIUS = register("presence_sense_radius", 16);
    public static final Holder<Attribute> ANALYSIS_LEVEL = register("analysis_level", 0);
    public static final Holder<Attribute> ANALYSIS_DISTANCE = register("analysis_distance", 0);

    private TensuraAttributes() {}

    private static Holder<Attribute> register(String path, double defaultValue) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath("tensura", path),
                new Attribute(defaultValue));
    }
}
