// Stand-in for Tensura's TensuraDamageTypes: its damage type keys.
package io.github.manasmods.tensura.damage;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class TensuraDamageTypes {
    public static final ResourceKey<DamageType> FEAR = key("fear");
    public static final ResourceKey<DamageType> INSANITY = key("insanity");
    public static final ResourceKey<DamageType> DROWSY_DEATH = key("drowsy_death");
    public static final ResourceKey<DamageType> BLOOD_DRAIN = key("blood_drain");
    public static final ResourceKey<DamageType> HOLY_DAMAGE = key("holy_damage");
    public static final ResourceKey<DamageType> MAGIC_GENERIC = key("magic_generic");
    public static final ResourceKey<DamageType> SOUL_SCATTER = key("soul_scatter");

    private TensuraDamageTypes() {}

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", path));
    }
}
