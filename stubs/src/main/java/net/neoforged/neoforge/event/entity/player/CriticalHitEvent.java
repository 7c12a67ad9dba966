// Stand-in for NeoForge's CriticalHitEvent: whether a player's melee hit is critical, and its multiplier (listeners may change it).
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class CriticalHitEvent extends PlayerEvent {
    private float damageMultiplier;
    private final boolean criticalHit;

    public CriticalHitEvent(Player player, float damageMultiplier, boolean criticalHit) {
        super(player);
        this.damageMultiplier = damageMultiplier;
        this.criticalHit = criticalHit;
    }

    public float getDamageMultiplier() { return damageMultiplier; }
    public void setDamageMultiplier(float multiplier) { damageMultiplier = multiplier; }
    public boolean isCriticalHit() { return criticalHit; }
}
