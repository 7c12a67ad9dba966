/*
 * Holds the mutable virtue runtime state for one living entity: two TemporaryEnergy pools, active
 * effects grouped by Feature and keyed by UUID, a VirtueModifiers bound to the same owner, named
 * timers, and counters, flags and timestamps. The Effect record carries one effect's caster, skill
 * instance, mastery, expiry, scalar, center and radius, and reads its tuning from Config.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.pellavex.tensuraheavenlyvirtues.Config;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class VirtueState {
    public final LivingEntity owner;
    public final TemporaryEnergy mp = new TemporaryEnergy();
    public final TemporaryEnergy ap = new TemporaryEnergy();
    public final Map<Feature, Map<UUID, Effect>> effects = new EnumMap<>(Feature.class);
    public final VirtueModifiers modifiers;
    public final Map<String, Long> timers = new HashMap<>();
    public int resolve;
    public int momentum;
    public int measuredAttacks;
    public long lastResolveHit;
    public long lastMomentumHit;
    public long lastMovement;
    public long counterExpiry;
    public long lowHealthCooldown;
    public double counterReserve;
    /**
     * lowHealthArmed and alone start true; the other flags start false, numbers at zero and
     * giftTarget null.
     */
    public boolean lowHealthArmed = true;
    public boolean equilibrium;
    public long equilibriumDisrupted;
    public long giftNonce;
    public UUID giftTarget;
    public long giftExpiry;
    public long movementUntil;
    public boolean movementTracked;
    public boolean alone = true;
    public boolean mercy;
    public double nextBondAttack;
    public final Map<UUID, Effect> healedProtections = new HashMap<>();
    public final Map<UUID, Long> momentumTargets = new HashMap<>();

    public VirtueState(LivingEntity owner) {
        this.owner = owner;
        // Bound to the same owner, so grants made through it land on this entity.
        this.modifiers = new VirtueModifiers(owner);
    }

    public record Effect(Feature feature, LivingEntity caster, ManasSkillInstance instance, boolean mastered,
                         long expiry, double scalar, Vec3 center, double radius) {
        /**
         * Reads the Config value for this feature and key at the mastered or unmastered level and
         * scales it; a value of 4 with scalar 0.5 gives 2.
         */
        public double value(String key) {
            return Config.value(feature, key, mastered) * scalar;
        }
    }
}
