package dev.pellavex.tensuraheavenlyvirtues.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.stream.Collectors;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** Temperance and Patience modes cast by a key press of a player holding the skill, at a hostile mob 5 blocks ahead. */
class TemperancePatienceModesTest {
    static <T extends LivingEntity> T big(T entity) {
        entity.getAttribute(Attributes.MAX_HEALTH).setBaseValue(10_000);
        entity.setHealth(10_000);
        return entity;
    }

    /** Presses the mode; returns the MP paid and leaves only this press's messages on the action bar. */
    static double press(ServerPlayer player, ManasSkillInstance skill, int mode) {
        player.actionBar.clear();
        double before = Host.mp(player);
        Host.press(player, skill, mode);
        return before - Host.mp(player);
    }

    static String bar(ServerPlayer player) {
        return player.actionBar.stream().map(Component::getString).collect(Collectors.joining("|"));
    }

    static float hit(LivingEntity attacker, LivingEntity victim) {
        float health = victim.getHealth();
        if (attacker instanceof ServerPlayer player) player.attack(victim);
        else ((Host.Monster) attacker).doHurtTarget(victim);
        return health - victim.getHealth();
    }

    static double regen(LivingEntity entity) {
        return entity.getAttributeValue(io.github.manasmods.tensura.registry.attribute.TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
    }

    static double shp(LivingEntity entity) {
        return TensuraStorages.getExistenceFrom(entity).getSpiritualHealth();
    }

    @Test
    void j36MeasuredFlowTriplesRegenBoostsAttacksAndEveryFifthHitFollowsUp() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "p", 0, 0);
        Host.Monster mob = big(Host.monster(server.overworld(), 0, 5));
        ManasSkillInstance skill = Host.learn(player, Virtue.TEMPERANCE, true, false);
        assertEquals(6000, press(player, skill, 0));
        assertEquals("Measured Flow active for 30 s", bar(player));
        assertEquals(45, skill.getCoolDown(0));
        assertEquals(3.0, regen(player), 1e-9);
        float[] lost = new float[5];
        for (int i = 0; i < 5; i++) {
            lost[i] = hit(player, mob);
            server.tick(25);
        }
        // 2 base damage +15%; the 5th attack adds the mastered 200 magic follow-up, also +15%.
        assertArrayEquals(new float[]{2.3F, 2.3F, 2.3F, 2.3F, 232.3F}, lost, 0.01F);
        assertEquals(0, press(player, skill, 0));
        assertEquals("", bar(player));
        server.tick(500);
        assertEquals(1.0, regen(player), 1e-9);
        server.stop();
    }

    @Test
    void j37AbstinenceBarrierHalvesHostileHitsAndBanksBlockedDamageAsTemporaryMp() {
        MinecraftServer server = Host.server();
        ServerPlayer player = big(Host.player(server, "p", 0, 0));
        Host.Monster mob = Host.monster(server.overworld(), 0, 5);
        mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(100);
        ManasSkillInstance skill = Host.learn(player, Virtue.TEMPERANCE, true, false);
        assertEquals(10_000, press(player, skill, 1));
        assertEquals("Abstinence Barrier active for 12 s", bar(player));
        assertEquals(30, skill.getCoolDown(1));
        VirtueRuntime runtime = VirtueRuntime.get(player);
        assertEquals(50, hit(mob, player), 1e-3);
        assertEquals(12.5, runtime.state(player).mp.available(runtime.now()), 1e-9);
        server.tick(240);
        assertEquals(100, hit(mob, player), 1e-3);
        server.stop();
    }

    @Test
    void j38AbsoluteEquilibriumUpkeepDiscountDisruptionShutdownAndStarvation() {
        MinecraftServer server = Host.server("[skills.temperance.absoluteEquilibrium.mastered]\ndisruptionThresholdPercent = 1.0\n");
        ServerPlayer player = big(Host.player(server, "p", 0, 0));
        ManasSkillInstance skill = Host.learn(player, Virtue.TEMPERANCE, true, false);
        ManasSkillInstance diligence = Host.learn(player, Virtue.DILIGENCE, false, false);
        assertEquals(0, press(player, skill, 2));
        assertEquals("Absolute Equilibrium activated", bar(player));
        assertTrue(skill.getOrCreateTag().getBoolean("absolute_equilibrium"));
        assertEquals(20, skill.getCoolDown(2));
        assertEquals(1.75, regen(player), 1e-9);
        player.setHealth(5000);
        double mp = Host.mp(player);
        server.tick(20);
        assertEquals(1000, mp - Host.mp(player), 1e-9);
        assertEquals(5100, player.getHealth(), 1e-3);
        // Balanced: 25% off activation MP; Measured Flow then multiplies the +75% regen.
        assertEquals(4500, press(player, skill, 0), 1e-9);
        assertEquals(5.25, regen(player), 1e-9);
        // An offensive cast whose real MP (1500) exceeds 1% of max MP suspends the bonuses.
        assertEquals(1500, press(player, diligence, 0), 1e-9);
        assertEquals(3.0, regen(player), 1e-9);
        // Recasting while on shuts it down: free, silent, cooldown restarted, no more upkeep.
        server.tick(100);
        assertEquals(0, press(player, skill, 2));
        assertEquals("", bar(player));
        assertFalse(skill.getOrCreateTag().getBoolean("absolute_equilibrium"));
        assertEquals(20, skill.getCoolDown(2));
        mp = Host.mp(player);
        server.tick(40);
        assertEquals(mp, Host.mp(player), 1e-9);
        // Upkeep that cannot be paid switches it off by itself.
        server.tick(400);
        press(player, skill, 2);
        TensuraStorages.getExistenceFrom(player).setMagicule(500);
        server.tick(20);
        assertFalse(VirtueRuntime.get(player).state(player).equilibrium);
        assertFalse(skill.getOrCreateTag().getBoolean("absolute_equilibrium"));
        assertEquals(500, Host.mp(player), 1e-9);
        server.stop();
    }

    @Test
    void j39j40StillnessBanksPreventedDamageThatRetributionSpends() {
        MinecraftServer server = Host.server();
        ServerPlayer player = big(Host.player(server, "p", 0, 0));
        Host.Monster mob = big(Host.monster(server.overworld(), 0, 5));
        mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(100);
        ManasSkillInstance skill = Host.learn(player, Virtue.PATIENCE, true, false);
        assertEquals(0, press(player, skill, 1));
        assertEquals("No counter reserve is stored.", bar(player));
        assertEquals(5000, press(player, skill, 0));
        assertEquals("Stillness active for 8 s", bar(player));
        assertEquals(40, hit(mob, player), 1e-3);
        VirtueState state = VirtueRuntime.get(player).state(player);
        assertEquals(60, state.counterReserve, 1e-3);
        // The reserve lapses 20 s after its last addition.
        server.tick(400);
        assertEquals(0, press(player, skill, 1));
        assertEquals("No counter reserve is stored.", bar(player));
        press(player, skill, 0);
        hit(mob, player);
        // 60 is raised to the 200 minimum, 35% of it spiritual.
        assertEquals(8000, press(player, skill, 1));
        assertEquals("Retribution activated", bar(player));
        assertEquals(15, skill.getCoolDown(1));
        assertEquals(130, 10_000 - mob.getHealth(), 1e-3);
        assertEquals(70, 1000 - shp(mob), 1e-3);
        assertEquals(0, state.counterReserve);
        server.stop();
    }

    @Test
    void j41EndOfFurySpendsResolveHitsVisibleEnemiesAndProtectsAndHealsCaster() {
        MinecraftServer server = Host.server();
        ServerPlayer player = big(Host.player(server, "p", 0, 0));
        Host.Monster mob = big(Host.monster(server.overworld(), 0, 5));
        mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(100);
        ManasSkillInstance skill = Host.learn(player, Virtue.PATIENCE, true, true);
        assertEquals(0, press(player, skill, 2));
        assertEquals("Not enough Resolve.", bar(player));
        for (int i = 0; i < 10; i++) {
            server.tick(25);
            hit(mob, player);
        }
        VirtueState state = VirtueRuntime.get(player).state(player);
        assertEquals(10, state.resolve);
        player.setHealth(5000);
        assertEquals(25_000, press(player, skill, 2));
        assertEquals("End of Fury active for 10 s", bar(player));
        assertEquals(60, skill.getCoolDown(2));
        assertEquals(0, state.resolve);
        assertEquals(350, 10_000 - mob.getHealth(), 1e-3);
        assertEquals(750, 1000 - shp(mob), 1e-3);
        server.tick(20);
        assertEquals(5200, player.getHealth(), 1e-3);
        assertEquals(70, hit(mob, player), 1e-3);
        server.stop();
    }
}
