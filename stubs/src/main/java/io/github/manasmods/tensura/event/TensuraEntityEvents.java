// Stand-in for Tensura's TensuraEntityEvents: spiritual damage and energy drain, posted by its helpers; interruptFalse() cancels.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraEntityEvents {
    /** TensuraDamageHelper.directSpiritualHurt. */
    public static final Event<SpiritualHurt> SPIRITUAL_HURT_EVENT = EventFactory.createEventResult();
    /** EnergyHelper.drainEnergy. */
    public static final Event<EnergyDrain> ENERGY_DRAIN_EVENT = EventFactory.createEventResult();

    private TensuraEntityEvents() {}

    public interface SpiritualHurt {
        /** original: the amount asked for; direct: the hit skips spiritual protection. */
        EventResult hurt(LivingEntity victim, Entity attacker, float original, boolean direct,
                         Changeable<Float> amount, Changeable<DamageSource> source);
    }

    public interface EnergyDrain {
        /** gain: the source receives what is drained; percentage: amount is a percent of the victim's maximum. */
        EventResult drain(LivingEntity victim, Entity source, Changeable<EnergyHelper.DrainType> type, boolean gain,
                          Changeable<Double> amount, boolean percentage);
    }
}
