// Stand-in for Minecraft's OwnableEntity: an entity tamed by an owner.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();
}
