// Stand-in for Tensura's ExistenceStorage: the IExistence kept for one entity; starts full (maxima are attributes).
package io.github.manasmods.tensura.storage.ep;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.lang.ref.WeakReference;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public class ExistenceStorage implements IExistence {
    private final WeakReference<LivingEntity> owner;
    private double magicule;
    private double aura;
    private double spiritualHealth;
    private UUID permanentOwner;

    public ExistenceStorage(LivingEntity owner) {
        this.owner = new WeakReference<>(owner);
        this.magicule = EnergyHelper.getMaxMagicule(owner);
        this.aura = EnergyHelper.getMaxAura(owner);
        this.spiritualHealth = owner.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
    }

    protected LivingEntity getOwner() { return owner.get(); }

    @Override public double getMagicule() { return magicule; }
    @Override public void setMagicule(double magicule) { this.magicule = magicule; }
    @Override public double getAura() { return aura; }
    @Override public void setAura(double aura) { this.aura = aura; }
    @Override public double getSpiritualHealth() { return spiritualHealth; }
    @Override public void setSpiritualHealth(double spiritualHealth) { this.spiritualHealth = spiritualHealth; }
    @Override public UUID getPermanentOwner() { return permanentOwner; }
    @Override public void setPermanentOwner(UUID owner) { this.permanentOwner = owner; }
    /** Nothing syncs storages to clients in the stand-in host. */
    @Override public void markDirty() { }
}
