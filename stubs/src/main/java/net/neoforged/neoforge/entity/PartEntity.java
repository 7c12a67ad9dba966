// Stand-in for NeoForge's PartEntity: one hitbox part of a larger entity; damage to it goes to the parent.
package net.neoforged.neoforge.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    protected PartEntity(T parent, EntityType<?> type) {
        super(type, parent.level());
        this.parent = parent;
    }

    public T getParent() { return parent; }

    @Override
    public boolean hurt(DamageSource source, float amount) { return parent.hurt(source, amount); }
}
