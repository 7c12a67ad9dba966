// Stand-in for Minecraft's Frustum: what lies in front of the camera (a plain half-space test).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Frustum {
    private final Vec3 position;
    private final Vec3 look;

    public Frustum(Vec3 position, Vec3 look) {
        this.position = position;
        this.look = look;
    }

    public boolean isVisible(AABB box) {
        double best = Double.NEGATIVE_INFINITY;
        for (double x : new double[]{box.minX, box.maxX}) for (double y : new double[]{box.minY, box.maxY}) for (double z : new double[]{box.minZ, box.maxZ}) {
            best = Math.max(best, new Vec3(x, y, z).subtract(position).dot(look));
        }
        return best >= 0;
    }
}
