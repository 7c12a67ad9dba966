// Stand-in for Minecraft's SoundEvent: a registered sound id.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * No fixed range, unlike vanilla's record.
 */
public record SoundEvent(ResourceLocation location) {
    public static SoundEvent register(String id) {
        return Registry.register(BuiltInRegistries.SOUND_EVENT, ResourceLocation.parse(id), new SoundEvent(ResourceLocation.parse(id)));
    }
}
