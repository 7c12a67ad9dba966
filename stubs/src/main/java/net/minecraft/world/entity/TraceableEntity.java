// Stand-in for Minecraft's TraceableEntity: an entity (a projectile, say) that traces back to an owner.
package net.minecraft.world.entity;

public interface TraceableEntity {
    Entity getOwner();
}
