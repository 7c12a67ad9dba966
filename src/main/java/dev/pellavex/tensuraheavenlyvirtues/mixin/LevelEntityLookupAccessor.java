/*
 * Mixin invoker that lets other code call Level's getEntities and obtain its LevelEntityGetter by
 * casting a Level to this interface.
 */
package dev.pellavex.tensuraheavenlyvirtues.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.LevelEntityGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the level's entity lookup. */
@Mixin(Level.class)
public interface LevelEntityLookupAccessor {
    @Invoker("getEntities")
    LevelEntityGetter<Entity> heavenlyVirtues$entityLookup();
}
