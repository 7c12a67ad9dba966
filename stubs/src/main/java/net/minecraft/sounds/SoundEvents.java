// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays, registered when Minecraft bootstraps.
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent ALLAY_ITEM_GIVEN = SoundEvent.register("minecraft:entity.allay.item_given");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = SoundEvent.register("minecraft:block.amethyst_block.resonate");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = SoundEvent.register("minecraft:block.amethyst_block.chime");

    private SoundEvents() { }
}
