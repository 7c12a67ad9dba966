// Stand-in for Tensura's EnergyHelper: maxima, payments and drains of magicules (MP) and aura (AP).
package io.github.manasmods.tensura.util;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;

public final class EnergyHelper {
    public enum DrainType { MAGICULE, AURA }

    private EnergyHelper() {}

    public static double getMaxMagicule(LivingEntity entity) { return entity.getAttributeValue(TensuraAttributes.MAX_MAGICULE); }
    public static double getMaxAura(LivingEntity entity) { return entity.getAttributeValue(TensuraAttributes.MAX_AURA); }
    /** Existence points: max MP + max AP. */
    public static double getMaxEP(LivingEntity entity) { return getMaxMagicule(entity) + getMaxAura(entity); }

    /** True when the entity cannot pay both amounts (nothing is taken); otherwise pays both. Infinite materials pay nothing. */
    public static boolean isOutOfEnergy(LivingEntity entity, double aura, double magicules) {
        if (entity.hasInfiniteMaterials()) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getAura() < aura || existence.getMagicule() < magicules) return true;
        existence.setAura(existence.getAura() - Math.max(0, aura));
        existence.setMagicule(existence.getMagicule() - Math.max(0, magicules));
        return false;
    }

    /**
     * Consumes amount MP and returns the shortfall: an entity holding the amount pays it and gets 0; with a minimum
     * above 0, one holding less than amount but at least minimum pays all it has and gets what it lacks back; otherwise
     * nothing is taken and what it lacks (above 0) is returned. Infinite materials pay nothing and get 0.
     */
    public static double isOutOfMagiculeConsuming(LivingEntity entity, double amount, double minimum) {
        return consume(entity, true, amount, minimum);
    }

    /** As isOutOfMagiculeConsuming, for aura. */
    public static double isOutOfAuraConsuming(LivingEntity entity, double amount, double minimum) {
        return consume(entity, false, amount, minimum);
    }

    private static double consume(LivingEntity entity, boolean mp, double amount, double minimum) {
        if (entity.hasInfiniteMaterials()) return 0;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double held = mp ? existence.getMagicule() : existence.getAura();
        double lacking = Math.max(0, amount - held);
        if (lacking > 0 && (minimum <= 0 || held < minimum)) return lacking;
        double paid = Math.max(0, Math.min(held, amount));
        if (mp) existence.setMagicule(held - paid);
        else existence.setAura(held - paid);
        return lacking;
    }

    /**
     * Drains a victim's MP or AP: posts ENERGY_DRAIN_EVENT (cancelled: nothing), takes the (changed) amount, at most
     * what the victim has, and with gain gives it to the living source (or a projectile's living owner) up to its
     * maximum. Returns the amount drained.
     */
    public static double drainEnergy(LivingEntity victim, Entity source, DrainType type, double amount, boolean gain, boolean percentage) {
        Changeable<DrainType> kind = Changeable.of(type);
        Changeable<Double> changed = Changeable.of(amount);
        EventResult result = TensuraEntityEvents.ENERGY_DRAIN_EVENT.invoker().drain(victim, source, kind, gain, changed, percentage);
        if (result.isFalse() || !kind.isPresent() || !changed.isPresent()) return 0;
        boolean mp = kind.get() == DrainType.MAGICULE;
        IExistence existence = TensuraStorages.getExistenceFrom(victim);
        double held = mp ? existence.getMagicule() : existence.getAura();
        double wanted = percentage ? (mp ? getMaxMagicule(victim) : getMaxAura(victim)) * changed.get() / 100.0 : changed.get();
        double drained = Math.max(0, Math.min(held, wanted));
        if (drained <= 0) return 0;
        if (mp) existence.setMagicule(held - drained);
        else existence.setAura(held - drained);
        Entity receiver = source instanceof TraceableEntity traced ? traced.getOwner() : source;
        if (gain && receiver instanceof LivingEntity living) {
            IExistence gainer = TensuraStorages.getExistenceFrom(living);
            if (mp) gainer.setMagicule(Math.max(gainer.getMagicule(), Math.min(getMaxMagicule(living), gainer.getMagicule() + drained)));
            else gainer.setAura(Math.max(gainer.getAura(), Math.min(getMaxAura(living), gainer.getAura() + drained)));
        }
        return drained;
    }
}
