/*
 * Checks the passive effects of learned virtues by dealing hits, fear damage and effects to
 * holders and reading the resulting numbers. Each test learns a virtue on a player, mastered or
 * not, then compares damage taken or dealt, effect durations, regen multipliers, attribute values
 * or the VirtueState counters against worked products. fear and the Host helpers hit and regen
 * produce the numbers, and server.tick drives decay and cooldowns.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import static dev.pellavex.tensuraheavenlyvirtues.Host.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

class PassivesMoreTest {
    /**
     * Deals Tensura fear damage from attacker and returns the health lost. Clearing
     * invulnerableTime first stops back-to-back calls from being absorbed by the vanilla hurt
     * cooldown.
     */
    static float fear(LivingEntity victim, LivingEntity attacker, float amount) {
        float before = victim.getHealth();
        victim.invulnerableTime = 0;
        victim.hurt(new DamageSource(TensuraDamageTypes.FEAR, attacker, attacker), amount);
        return before - victim.getHealth();
    }

    @Test
    void j60UnbreakableResolveStacksOnSpacedHitsAndDecays() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        Host.learn(p, Virtue.PATIENCE, false, true);
        Host.Monster monster = Host.monster(server.overworld(), 0, 2);
        VirtueState state = VirtueRuntime.get(p).find(p);
        assertEquals(2.0, hit(monster, p), 1e-4);
        server.tick(10);
        // Each spaced hit taken adds a stack that cuts damage by 4%: 2.0, then 1.92, then 1.84.
        assertEquals(1.92, hit(monster, p), 1e-4);
        server.tick(5);
        assertEquals(1.84, hit(monster, p), 1e-4);
        assertEquals(2, state.resolve);
        // With 2 stacks the holder's own hit rises to 2.12 (2.0 x 1.06).
        assertEquals(2.12, hit(p, monster), 1e-4);
        server.tick(200);
        assertEquals(1, state.resolve);
        server.tick(40);
        // Stacks fall one at a time: 1 after 200 ticks, 0 after 40 more.
        assertEquals(0, state.resolve);
        server.stop();
    }

    @Test
    void j61CalmMindHalvesFearDamageAndEasesControl() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0), q = Host.player(server, "b", 5, 0);
        Host.learn(p, Virtue.PATIENCE, false, true);
        Host.learn(q, Virtue.PATIENCE, true, true);
        Host.Monster monster = Host.monster(server.overworld(), 0, 2);
        // Unmastered Calm Mind halves fear damage (10 to 5) but leaves Slowness at full length;
        // the mastered holder's lasts 40 ticks.
        assertEquals(5, fear(p, monster, 10), 1e-4);
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 0));
        q.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 0));
        assertEquals(200, p.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration());
        assertEquals(40, q.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration(), 1); // floor(200 * 0.19999999999999996)
        server.stop();
    }

    @Test
    void j62j63MomentumAndTirelessRegenForAHolderWhoMovesNotOneWhoStands() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        Host.learn(p, Virtue.DILIGENCE, false, true);
        Mob monster = Host.mob(EntityType.ZOMBIE, p, null, 0, 3);
        VirtueState state = VirtueRuntime.get(p).find(p);
        server.tick(10); // the first gain needs 0.5 s of game time
        // A holder who has not moved gains no momentum and no regen bonus.
        assertEquals(2.0, hit(p, monster), 1e-4);
        assertEquals(0, state.momentum);
        assertEquals(1.0, regen(p, true), 1e-6);
        for (int step = 1; step <= 2; step++) {
            // Each move of 0.5 block along z adds one stack and sets the regen multiplier to 1.15;
            // the hit during step n reflects n - 1 stacks at 4% each.
            p.connection.handleMovePlayer(new ServerboundMovePlayerPacket(0, 0, p.getZ() + 0.5, true));
            assertEquals(1.15, regen(p, false), 1e-6);
            assertEquals(2.0 + 0.04 * (step - 1), hit(p, monster), 1e-4);
            assertEquals(step, state.momentum);
            server.tick(20);
        }
        // With two stacks, movement and attack speed are both 1.04 times base.
        assertEquals(0.1 * 1.04, p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
        assertEquals(4 * 1.04, p.getAttributeValue(Attributes.ATTACK_SPEED), 1e-6);
        p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0));
        // Weakness is shortened from 200 to 120 ticks.
        assertEquals(120, p.getEffect(MobEffects.WEAKNESS).getDuration());
        server.tick(200);
        assertEquals(0, state.momentum);
        // After 200 idle ticks momentum is gone and regen is back to 1.0.
        assertEquals(1.0, regen(p, false), 1e-6);
        server.stop();
    }

    @Test
    void j64UnbrokenSpiritCutsFearAndGuardsLowHealth() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        Host.learn(p, Virtue.JOY, false, true);
        health(p, 100);
        Host.Monster monster = Host.monster(server.overworld(), 0, 2);
        // Unbroken Spirit cuts fear damage from 10 to 4, and the fear effect from 200 ticks to 80.
        assertEquals(4, fear(p, monster, 10), 1e-4);
        ResourceLocation id = ResourceLocation.parse("tensura:fear");
        // Uses the registered tensura:fear effect if present, otherwise registers a plain one
        // under that id.
        Holder<MobEffect> fear = BuiltInRegistries.MOB_EFFECT.getHolder(id).isPresent() ? BuiltInRegistries.MOB_EFFECT.getHolder(id).get()
                : Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, id, new MobEffect(false));
        p.addEffect(new MobEffectInstance(fear, 200, 0));
        assertEquals(80, p.getEffect(fear).getDuration());
        monster.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(80);
        hit(monster, p);
        monster.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(2);
        // After the 80-damage hit leaves the 100-health holder low, a 2.0 hit deals 1.5 (x 0.75).
        assertEquals(1.5, hit(monster, p), 1e-4);
        server.stop();
    }

    @Test
    void j65RadiantExistenceHealsItsHolderAndWhenMasteredAllies() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        Host.learn(p, Virtue.JOY, true, true);
        Mob ally = Host.mob(EntityType.PIG, p, p, 3, 0);
        for (LivingEntity entity : new LivingEntity[]{p, ally}) TensuraStorages.getExistenceFrom(entity).setSpiritualHealth(500);
        p.setHealth(10);
        server.tick(20);
        // In 20 ticks the holder heals 0.3 and gains 3% of 500 spiritual health, 515.
        assertEquals(10.3, p.getHealth(), 1e-4);
        assertEquals(515, shp(p), 1e-6);
        // The ally heals 0.75% of its 500 spiritual health (3.75) and gains 7.5 spiritual health.
        assertEquals(10 + 500 * 0.0075, ally.getHealth(), 1e-4);
        assertEquals(507.5, shp(ally), 1e-6);
        assertEquals(1.3, regen(p, true), 1e-6);
        assertEquals(1.0, regen(p, false), 1e-6);
        // The regen multiplier is 1.3 for the holder and 1.15 for the ally; the second flag set to
        // false returns 1.0 for the holder.
        assertEquals(1.15, regen(ally, true), 1e-6);
        server.stop();
    }

    @Test
    void j66MiracleOfExistenceCancelsADeathOncePerCooldownButNotAKill() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0), q = Host.player(server, "b", 50, 0);
        Host.learn(p, Virtue.JOY, true, true);
        Host.learn(q, Virtue.JOY, true, true);
        Mob ally = Host.mob(EntityType.PIG, p, p, 3, 0);
        TensuraStorages.getExistenceFrom(ally).setSpiritualHealth(100);
        p.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 0));
        Host.Monster monster = Host.monster(server.overworld(), 0, 2);
        monster.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(50);
        hit(monster, p);
        assertFalse(p.isDead());
        // The cancelled death leaves 6 health and 300 spiritual health and clears the poison.
        assertEquals(6, p.getHealth(), 1e-4);
        assertEquals(300, shp(p), 1e-6);
        assertNull(p.getEffect(MobEffects.POISON));
        // The ally gains 100 health (10 to 110) and 200 spiritual health.
        assertEquals(110, ally.getHealth(), 1e-4);
        assertEquals(300, shp(ally), 1e-6);
        monster.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(10);
        // Right after the save, a 10-damage hit deals 3.
        assertEquals(3, hit(monster, p), 1e-4);
        server.tick(120);
        monster.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(50);
        hit(monster, p);
        // 120 ticks later the save has not come back, so the lethal hit kills.
        assertTrue(p.isDead());
        q.hurt(new DamageSource(DamageTypes.GENERIC_KILL, null, null), 100);
        // A generic kill is not cancelled even on a fresh holder.
        assertTrue(q.isDead());
        server.stop();
    }

    @Test
    void j67j68ConcealedExistenceAndTrueIdentity() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0), q = Host.player(server, "b", 90, 0);
        q.getAttribute(TensuraAttributes.ANALYSIS_LEVEL).setBaseValue(3);
        Host.learn(p, Virtue.MODESTY, false, true);
        Host.learn(q, Virtue.MODESTY, true, true);
        // Expected values per attribute, in the order of the list below; q's analysis level base
        // is set to 3 first and still reads 3 when mastered.
        double[] normal = {1, 1, 16, 1, 15}, mastered = {2, 2, 30, 3, 30};
        for (int i = 0; i < 5; i++) {
            var stat = List.of(TensuraAttributes.PRESENCE_CONCEALMENT, TensuraAttributes.PRESENCE_SENSE, TensuraAttributes.PRESENCE_SENSE_RADIUS,
                    TensuraAttributes.ANALYSIS_LEVEL, TensuraAttributes.ANALYSIS_DISTANCE).get(i);
            assertEquals(normal[i], p.getAttributeValue(stat), 1e-6);
            assertEquals(mastered[i], q.getAttributeValue(stat), 1e-6);
        }
        server.stop();
    }
}
