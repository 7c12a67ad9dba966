// Stand-in for Minecraft's Camera: where the view is.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/**
 * Setup stores the values as given, whereas Minecraft's derives them from an entity.
 */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private Vec3 look = new Vec3(0, 0, 1);

    public Vec3 getPosition() { return position; }
    public Vec3 getLookVector() { return look; }

    public void setup(Vec3 position, Vec3 look) {
        this.position = position;
        this.look = look;
    }
}
