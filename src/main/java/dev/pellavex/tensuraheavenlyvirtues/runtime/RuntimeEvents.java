/*
 * Connects the virtue runtime to server-side game events. register attaches listeners on the
 * NeoForge bus and on the ManasCore and Tensura callback registries. Each listener hands its work
 * to a VirtueRuntime obtained through get or peek. Join, leave, logout, dimension, death and
 * server-stop handlers keep the runtime's tracked entities in step with the world. Damage, drain,
 * effect, targeting, plunder and critical hooks rewrite amounts or cancel outcomes through
 * CombatRules, StealthRules, CopyProtection and SkillAccess. Several follow-up reactions are
 * deferred one tick with runtime.schedule under string keys, so they run after the current event
 * has finished. Nothing guards register against a second call.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import dev.architectury.event.EventResult;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class RuntimeEvents {
    private RuntimeEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(RuntimeEvents::tick);
        NeoForge.EVENT_BUS.addListener(RuntimeEvents::stop);
        NeoForge.EVENT_BUS.addListener(RuntimeEvents::join);
        NeoForge.EVENT_BUS.addListener(RuntimeEvents::leave);
        NeoForge.EVENT_BUS.addListener(RuntimeEvents::logout);
        NeoForge.EVENT_BUS.addListener(RuntimeEvents::dimension);
        // Tracking and chunk-watch changes are forwarded to the viewer's visuals, with true on
        // start and false on stop; tracking is forwarded only when a server player views a living
        // entity.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StartTracking event) -> {
            if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof LivingEntity target) VirtueRuntime.get(viewer).visuals.tracking(viewer, target, true);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StopTracking event) -> {
            if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof LivingEntity target) VirtueRuntime.get(viewer).visuals.tracking(viewer, target, false);
        });
        NeoForge.EVENT_BUS.addListener((ChunkWatchEvent.Watch event) -> VirtueRuntime.get(event.getPlayer()).visuals.chunk(event.getPlayer(), event.getLevel(), event.getPos(), true));
        NeoForge.EVENT_BUS.addListener((ChunkWatchEvent.UnWatch event) -> VirtueRuntime.get(event.getPlayer()).visuals.chunk(event.getPlayer(), event.getLevel(), event.getPos(), false));
        // LOWEST priority makes these handlers run after other listeners at higher priorities, so
        // the virtue adjustments act on damage and multipliers those listeners have already
        // changed.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RuntimeEvents::damage);
        NeoForge.EVENT_BUS.addListener(RuntimeEvents::postDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RuntimeEvents::critical);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RuntimeEvents::death);
        NeoForge.EVENT_BUS.addListener(FriendService::commands);

        // BuffBridge.resistDuration may return the same instance, a replacement, or null, and the
        // result is written back into the mutable holder. A different reference means resistance
        // acted; from a hostile living source that grants passive mastery to four features. A null
        // result interrupts the event with false.
        EntityEvents.LIVING_EFFECT_ADDED.register((owner, source, effect) -> {
            if (!owner.level().isClientSide && effect.isPresent()) {
                MobEffectInstance previous = effect.get();
                MobEffectInstance changed = BuffBridge.resistDuration(owner, previous);
                effect.set(changed);
                VirtueRuntime runtime = VirtueRuntime.get(owner);
                if (changed != previous && source instanceof LivingEntity attacker && CombatRules.hostile(owner, attacker)) for (Feature feature : new Feature[]{Feature.PURE_VESSEL, Feature.CALM_MIND, Feature.UNBROKEN_SPIRIT, Feature.TIRELESS_BODY}) runtime.passiveMastery(owner, feature);
                // Modifiers are refreshed on the next tick and only for entities the runtime
                // already tracks, so updateModifiers runs after this effect change has gone
                // through.
                if (runtime.find(owner) != null) runtime.schedule(owner, "buff-refresh", runtime.now() + 1L, () -> runtime.updateModifiers(owner));
                if (changed == null) return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
        EntityEvents.LIVING_CHANGE_TARGET_LATE.register((owner, target) -> {
            // When StealthRules refuses the new target, the target is cleared and the event is
            // interrupted.
            if (target.isPresent() && StealthRules.denyTarget(owner, target.get())) {
                target.set(null);
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
        // A true result from CombatRules.miracle interrupts this last death callback; otherwise
        // the death proceeds.
        EntityEvents.DEATH_EVENT_LAST.register((owner, source) -> CombatRules.miracle(owner, source) ? EventResult.interruptFalse() : EventResult.pass());

        TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((victim, entity, original, protection, amount, source) -> {
            // The attacker is the direct entity if it is living, otherwise the source's causing
            // entity if that is living, otherwise null. The amount passes through outgoing first,
            // and that result is fed to incoming with the flag true; the ordinary damage path
            // passes false.
            if (!victim.level().isClientSide && amount.isPresent() && source.isPresent() && amount.get() > 0) {
                LivingEntity attacker = entity instanceof LivingEntity living ? living
                        : source.get().getEntity() instanceof LivingEntity causing ? causing : null;
                VirtueRuntime runtime = VirtueRuntime.get(victim);
                ActionContext.State context = ActionContext.current();
                // Marks the current action as offensive when its actor is the attacker. This lets
                // the action's ledger record that it dealt damage.
                if (context != null && context.actor() == attacker) context.ledger().offensive = true;
                double outgoing = CombatRules.outgoing(runtime, attacker, victim, source.get(), amount.get());
                float adjusted = (float) CombatRules.incoming(runtime, victim, attacker, source.get(), outgoing, true);
                amount.set(adjusted);
                // derivedDamage is read now rather than inside the scheduled callback, because the
                // callback runs a tick later, outside this call. The schedule key holds the
                // attacker's UUID, or "none" when there is no attacker.
                boolean derived = ActionContext.derivedDamage();
                // Successful-hit handling runs one tick later.
                if (adjusted > 0.0F) runtime.schedule(victim, "spiritual-hit/" + (attacker == null ? "none" : attacker.getUUID()), runtime.now() + 1L, () -> CombatRules.hit(runtime, victim, attacker, source.get(), adjusted, derived));
            }
            return EventResult.pass();
        });
        TensuraEntityEvents.ENERGY_DRAIN_EVENT.register((victim, source, type, gain, amount, flag) -> {
            LivingEntity attacker = source instanceof LivingEntity living ? living
                    : source instanceof TraceableEntity trace && trace.getOwner() instanceof LivingEntity owner ? owner : null;
            // The attacker is the living source, or the living owner of a traceable source such as
            // a projectile. Only drains whose type name contains AURA or MAGICULE and that come
            // from a hostile attacker are reduced.
            if (!victim.level().isClientSide && amount.isPresent() && amount.get() > 0 && type.isPresent() && (type.get().name().contains("AURA") || type.get().name().contains("MAGICULE")) && CombatRules.hostile(victim, attacker)) {
                VirtueRuntime runtime = VirtueRuntime.get(victim);
                // Resistances stack by multiplying the fractions left after each one. For example,
                // 50% and 20% leave 0.5 × 0.8 = 0.4, so a drain of 100 becomes 40.
                // SkillAccess.percent already divides by 100, whereas runtime.best values are
                // divided here.
                double remaining = (1.0 - SkillAccess.percent(victim, Feature.PURE_VESSEL, "drainResistancePercent")) * (1.0 - SkillAccess.percent(victim, Feature.CONTROLLED_METABOLISM, "drainResistancePercent"));
                remaining *= (1.0 - runtime.best(victim, Feature.SANCTUARY_COVENANT, "drainResistancePercent") / 100.0);
                remaining *= (1.0 - runtime.best(victim, Feature.IMMACULATE_DOMAIN, "drainResistancePercent") / 100.0);
                if (runtime.balanced(victim)) remaining *= (1.0 - SkillAccess.percent(victim, Feature.ABSOLUTE_EQUILIBRIUM, "drainResistancePercent"));
                ActionContext.State context = ActionContext.current();
                // The skill name comes from the current action context and is empty without one.
                // Predation resistance therefore applies only while the running skill's path
                // contains glutton, predat or consume.
                String name = context == null || context.skill() == null ? "" : context.skill().getSkill().getRegistryName().getPath();
                if (name.contains("glutton") || name.contains("predat") || name.contains("consume")) remaining *= (1.0 - runtime.best(victim, Feature.ABSTINENCE_BARRIER, "predationResistancePercent") / 100.0);
                // Clamping at zero keeps the drained amount from going negative when the factors
                // multiply below zero.
                amount.set(amount.get() * Math.max(0.0, remaining));
                // Both features gain mastery whenever the combined fraction is below 1, whichever
                // feature produced the reduction.
                if (remaining < 1.0) runtime.passiveMastery(victim, Feature.PURE_VESSEL);
                if (remaining < 1.0) runtime.passiveMastery(victim, Feature.CONTROLLED_METABOLISM);
            }
            return EventResult.pass();
        });
        TensuraSkillEvents.SKILL_PLUNDER.register((victim, source, theft, skill) -> {
            if (victim instanceof LivingEntity living && source instanceof LivingEntity attacker) {
                // remaining is the chance that the theft proceeds, because nextDouble draws from
                // [0, 1). For example, with 0.3, any draw from 0.3 upward cancels the theft, so
                // 70% of attempts are blocked.
                double remaining = CopyProtection.remaining(living, attacker, theft);
                if (living.getRandom().nextDouble() >= remaining) {
                    // Unshaken Identity cancels the theft.
                    VirtueRuntime.get(living).passiveMastery(living, Feature.UNSHAKEN_IDENTITY);
                    return EventResult.interruptFalse();
                }
            }
            return EventResult.pass();
        });
    }

    private static void tick(ServerTickEvent.Post event) {
        VirtueRuntime.get(event.getServer()).tick();
    }

    private static void stop(ServerStoppedEvent event) {
        VirtueRuntime.stop(event.getServer());
    }

    private static void join(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof LivingEntity owner)) return;
        // Removes the two toggle keys so that Temperance's equilibrium and Humility's mercy do not
        // carry over when the entity joins a level.
        VirtueModifiers.cleanSavedRuntime(owner);
        for (Virtue virtue : new Virtue[]{Virtue.TEMPERANCE, Virtue.HUMILITY}) {
            ManasSkillInstance instance = SkillAccess.instance(owner, virtue);
            if (instance != null) {
                instance.getOrCreateTag().remove(virtue == Virtue.TEMPERANCE ? "absolute_equilibrium" : "mercy_enabled");
                instance.markDirty();
            }
        }
        // One refresh is enough when the entity holds any virtue skill, so the loop stops at the
        // first match.
        for (Virtue virtue : Virtue.values()) if (SkillAccess.instance(owner, virtue) != null) {
            VirtueRuntime.get(owner).refresh(owner);
            break;
        }
    }

    private static void leave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide && event.getEntity() instanceof LivingEntity owner) VirtueRuntime.get(owner).remove(owner);
    }

    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!event.getEntity().level().isClientSide) VirtueRuntime.get(event.getEntity()).remove(event.getEntity());
    }

    /**
     * Removing before refreshing drops the old level's tracked state, and refresh then rebuilds it
     * for the new dimension.
     */
    private static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        VirtueRuntime.get(event.getEntity()).remove(event.getEntity());
        VirtueRuntime.get(event.getEntity()).refresh(event.getEntity());
    }

    private static void death(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide) return;
        // peek can return null, and the null check skips entities the runtime never tracked.
        VirtueRuntime runtime = VirtueRuntime.peek(event.getEntity());
        if (runtime != null && runtime.find(event.getEntity()) != null) {
            runtime.schedule(event.getEntity(), "death-cleanup", runtime.now() + 1L, () -> {
                // Checks aliveness a tick later, so an entity that is alive again by then keeps
                // its runtime state.
                if (!event.getEntity().isAlive()) runtime.remove(event.getEntity());
            });
        }
    }

    private static void damage(LivingDamageEvent.Pre event) {
        LivingEntity victim = event.getEntity();
        // Zero damage is skipped, as is any hit where neither side is tracked. Only sourced
        // entities that are living count as attackers, so thorns or environmental damage get a
        // null attacker.
        if (victim.level().isClientSide || event.getNewDamage() <= 0.0F) return;
        LivingEntity attacker = event.getSource().getEntity() instanceof LivingEntity living ? living : null;
        VirtueRuntime runtime = VirtueRuntime.get(victim);
        if (runtime.find(victim) == null && runtime.find(attacker) == null) return;
        ActionContext.State context = ActionContext.current();
        if (context != null && context.actor() == attacker) context.ledger().offensive = true;
        double outgoing = CombatRules.outgoing(runtime, attacker, victim, event.getSource(), event.getNewDamage());
        event.setNewDamage((float) CombatRules.incoming(runtime, victim, attacker, event.getSource(), outgoing, false));
    }

    private static void postDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide || event.getNewDamage() <= 0.0F) return;
        LivingEntity attacker = event.getSource().getEntity() instanceof LivingEntity living ? living : null;
        // Unlike the spiritual path, successful-hit handling here runs at once with the current
        // derivedDamage value.
        CombatRules.hit(VirtueRuntime.get(victim), victim, attacker, event.getSource(), event.getNewDamage(), ActionContext.derivedDamage());
    }

    private static void critical(CriticalHitEvent event) {
        if (event.getEntity().level().isClientSide) return;
        double reduction = VirtueRuntime.get(event.getEntity()).best(event.getEntity(), Feature.SHATTERED_MASK, "criticalBonusReductionPercent") / 100.0;
        // Only the bonus above 1.0 is reduced. For example, a 1.5 multiplier with a 40% reduction
        // becomes 1 + 0.5 × 0.6 = 1.3. Any multiplier below 1 is raised to 1 whenever a reduction
        // applies.
        if (reduction > 0.0) event.setDamageMultiplier((float) (1.0 + Math.max(0.0F, event.getDamageMultiplier() - 1.0F) * (1.0 - reduction)));
    }
}
