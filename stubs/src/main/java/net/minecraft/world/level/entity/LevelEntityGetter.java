// Stand-in for Minecraft's LevelEntityGetter: a level's entities by id or UUID.
package net.minecraft.world.level.entity;

import java.util.UUID;

public interface LevelEntityGetter<T> {
    T get(int id);

    T get(UUID uuid);
}
