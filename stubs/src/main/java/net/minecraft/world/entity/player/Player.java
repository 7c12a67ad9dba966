// Stand-in for Minecraft's Player: a named living entity with a game mode and melee attacks (critical hits through NeoForge).
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

public abstract class Player extends LivingEntity {
    private final String name;
    private boolean creative;
    public float fallDistance;

    protected Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level);
        this.uuid = uuid;
        this.name = name;
    }

    public String getName() { return name; }
    @Override public Component getDisplayName() { return Component.literal(name); }
    @Override public float getEyeHeight() { return 1.62F; }
    public boolean isCreative() { return creative; }
    public void setCreative(boolean creative) { this.creative = creative; }
    @Override public boolean hasInfiniteMaterials() { return creative; }
    public boolean canHarmPlayer(Player other) { return true; }
    public double entityInteractionRange() { return 3.0; }

    /** A melee attack: a falling player lands a critical hit, whose multiplier CriticalHitEvent listeners may change. */
    public void attack(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Only fallDistance sets the crit flag here; Minecraft also needs attack strength above
        // 0.9 and the player off the ground, not climbing, in water, blind, riding or sprinting.
        CriticalHitEvent event = NeoForge.EVENT_BUS.post(new CriticalHitEvent(this, 1.5F, fallDistance > 0.0F));
        if (event.isCriticalHit()) damage *= event.getDamageMultiplier();
        target.hurt(new DamageSource(DamageTypes.PLAYER_ATTACK, this, this), damage);
    }
}
