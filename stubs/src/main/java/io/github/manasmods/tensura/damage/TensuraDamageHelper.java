// Stand-in for Tensura's TensuraDamageHelper: damage classification and spiritual damage.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraDamageHelper {
    private TensuraDamageHelper() {}

    /** Melee attacks of players and mobs. */
    public static boolean isPhysicalAttack(DamageSource source) {
        return source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK);
    }

    /** Tensura's magic damage types (generic magic and holy). */
    public static boolean isTensuraMagic(DamageSource source) {
        return source.is(TensuraDamageTypes.MAGIC_GENERIC) || source.is(TensuraDamageTypes.HOLY_DAMAGE);
    }

    /**
     * Damages spiritual health: posts SPIRITUAL_HURT_EVENT (cancelled: false), lowers spiritual health by the (changed)
     * amount, and at 0 kills the target (die with the source). True when some damage was dealt.
     */
    public static boolean directSpiritualHurt(LivingEntity target, LivingEntity attacker, DamageSource source, float amount) {
        if (target.level().isClientSide || !target.isAlive() || !(amount > 0)) return false;
        Changeable<Float> changed = Changeable.of(amount);
        Changeable<DamageSource> cause = Changeable.of(source);
        if (TensuraEntityEvents.SPIRITUAL_HURT_EVENT.invoker().hurt(target, attacker, amount, true, changed, cause).isFalse()
                || !changed.isPresent() || !(changed.get() > 0)) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setSpiritualHealth(Math.max(0, existence.getSpiritualHealth() - changed.get()));
        if (existence.getSpiritualHealth() <= 0) target.die(cause.isPresent() ? cause.get() : source);
        return true;
    }
}
