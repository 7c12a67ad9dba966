// Stand-in for Minecraft's VoxelShape: extra collision boxes passed to Entity.collideBoundingBox.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public record VoxelShape(AABB box) { }
