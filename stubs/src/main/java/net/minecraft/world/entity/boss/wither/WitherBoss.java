// Stand-in for Minecraft's WitherBoss.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * Extends Mob directly, not vanilla's Monster; takes only a level.
 */
public class WitherBoss extends Mob implements Enemy {
    public WitherBoss(Level level) { super(EntityType.WITHER, level); }
}
