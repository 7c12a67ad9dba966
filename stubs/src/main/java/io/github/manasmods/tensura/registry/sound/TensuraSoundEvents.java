// Stand-in for Tensura's sound events: the ones the mod plays, registered when Tensura sets up.
package io.github.manasmods.tensura.registry.sound;

import net.minecraft.sounds.SoundEvent;

public final class TensuraSoundEvents {
    public static final SoundEvent LIGHT_CAST = SoundEvent.register("tensura:ability.cast.light_cast");
    public static final SoundEvent GENERIC_HEAL = SoundEvent.register("tensura:ability.cast.generic_heal");
    public static final SoundEvent INSTANT_MOVE_START = SoundEvent.register("tensura:ability.instant_move.start");

    private TensuraSoundEvents() { }
}
