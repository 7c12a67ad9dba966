// Stand-in for Tensura's IExistence: an entity's magicules, aura, spiritual health and permanent owner.
package io.github.manasmods.tensura.storage.ep;

import java.util.UUID;

public interface IExistence {
    double getMagicule();
    void setMagicule(double magicule);
    double getAura();
    void setAura(double aura);
    double getSpiritualHealth();
    void setSpiritualHealth(double spiritualHealth);
    /** The entity this one belongs to for good (e.g. a named subordinate's master), or null. */
    UUID getPermanentOwner();
    void setPermanentOwner(UUID owner);
    void markDirty();
}
