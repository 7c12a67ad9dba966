/*
 * Casts Temperance and Patience modes through cast and compares the message it returns with the
 * mode's feedback. Effects are measured as regen multipliers, hit damage, reserve MP, spiritual
 * health through shp, and the counter reserve and Resolve held in VirtueState. The mob and player
 * often get 10,000 health so that hits of hundreds never kill them. Ticks are advanced to run out
 * the durations and cooldowns that are checked.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import static dev.pellavex.tensuraheavenlyvirtues.Host.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** Temperance and Patience modes cast by a key press of a player holding the skill, at a hostile mob 5 blocks ahead. */
class TemperancePatienceModesTest {
    @Test
    void j36MeasuredFlowTriplesRegenBoostsAttacksAndEveryFifthHitFollowsUp() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "p", 0, 0);
        // 10,000 health keeps the mob alive through the 232-point fifth hit.
        Host.Monster mob = health(Host.monster(server.overworld(), 0, 5), 10_000);
        ManasSkillInstance skill = Host.learn(player, Virtue.TEMPERANCE, true, false);
        assertEquals("Measured Flow active for 30 s", cast(player, skill, 0, 6000, 45));
        assertEquals(3.0, regen(player, true), 1e-9);
        float[] lost = new float[5];
        for (int i = 0; i < 5; i++) {
            lost[i] = hit(player, mob);
            // The hits are spaced 25 ticks apart.
            server.tick(25);
        }
        // 2 base damage +15%; the 5th attack adds the mastered 200 magic follow-up, also +15%.
        assertArrayEquals(new float[]{2.3F, 2.3F, 2.3F, 2.3F, 232.3F}, lost, 0.01F);
        // Casting Measured Flow again gives an empty message.
        assertEquals("", cast(player, skill, 0, 0, 39));
        server.tick(500);
        // The 30 s effect lasts 600 ticks, and 5 × 25 + 500 = 625 ticks have passed, so regen is
        // back to 1.0.
        assertEquals(1.0, regen(player, true), 1e-9);
        server.stop();
    }

    @Test
    void j37AbstinenceBarrierHalvesHostileHitsAndBanksBlockedDamageAsTemporaryMp() {
        MinecraftServer server = Host.server();
        ServerPlayer player = health(Host.player(server, "p", 0, 0), 10_000);
        Host.Monster mob = Host.monster(server.overworld(), 0, 5);
        mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(100);
        ManasSkillInstance skill = Host.learn(player, Virtue.TEMPERANCE, true, false);
        assertEquals("Abstinence Barrier active for 12 s", cast(player, skill, 1, 10_000, 30));
        // The barrier halves the 100-point hit to 50.
        assertEquals(50, hit(mob, player), 1e-3);
        // 12.5 is a quarter of the 50 blocked points, banked as temporary MP.
        assertEquals(12.5, reserve(player), 1e-9);
        server.tick(240);
        // 240 ticks is the barrier's 12 s, so the next hit lands in full.
        assertEquals(100, hit(mob, player), 1e-3);
        server.stop();
    }

    @Test
    void j38AbsoluteEquilibriumUpkeepDiscountDisruptionShutdownAndStarvation() {
        MinecraftServer server = Host.server("[skills.temperance.absoluteEquilibrium.mastered]\ndisruptionThresholdPercent = 1.0\n");
        ServerPlayer player = health(Host.player(server, "p", 0, 0), 10_000);
        ManasSkillInstance skill = Host.learn(player, Virtue.TEMPERANCE, true, false);
        ManasSkillInstance diligence = Host.learn(player, Virtue.DILIGENCE, false, false);
        assertEquals("Absolute Equilibrium activated", cast(player, skill, 2, 0, 20));
        assertTrue(skill.getOrCreateTag().getBoolean("absolute_equilibrium"));
        // Absolute Equilibrium alone gives a 1.75 regen multiplier.
        assertEquals(1.75, regen(player, true), 1e-9);
        player.setHealth(5000);
        double mp = Host.mp(player);
        server.tick(20);
        // Each 20-tick pulse takes 1,000 MP of upkeep and heals 100, from 5,000 to 5,100.
        assertEquals(1000, mp - Host.mp(player), 1e-9);
        assertEquals(5100, player.getHealth(), 1e-3);
        // Balanced: 25% off activation MP; Measured Flow then multiplies the +75% regen.
        cast(player, skill, 0, 4500, 45);
        // 5.25 is 3.0 × 1.75.
        assertEquals(5.25, regen(player, true), 1e-9);
        // An offensive cast whose real MP (1500) exceeds 1% of max MP suspends the bonuses.
        cast(player, diligence, 0, 1500, 10);
        // Only Measured Flow's 3.0 is left.
        assertEquals(3.0, regen(player, true), 1e-9);
        // Recasting while on shuts it down: free, silent, cooldown restarted, no more upkeep.
        server.tick(100);
        assertEquals("", cast(player, skill, 2, 0, 20));
        assertFalse(skill.getOrCreateTag().getBoolean("absolute_equilibrium"));
        mp = Host.mp(player);
        server.tick(40);
        assertEquals(mp, Host.mp(player), 1e-9);
        // Upkeep that cannot be paid switches it off by itself.
        server.tick(400);
        // After the cooldown, pressing mode 2 turns it back on, and 500 MP then cannot cover the
        // 1,000 upkeep.
        Host.press(player, skill, 2);
        TensuraStorages.getExistenceFrom(player).setMagicule(500);
        server.tick(20);
        assertFalse(VirtueRuntime.get(player).state(player).equilibrium);
        assertFalse(skill.getOrCreateTag().getBoolean("absolute_equilibrium"));
        // The unpaid upkeep takes nothing, leaving the MP at 500.
        assertEquals(500, Host.mp(player), 1e-9);
        server.stop();
    }

    @Test
    void j39j40StillnessBanksPreventedDamageThatRetributionSpends() {
        MinecraftServer server = Host.server();
        ServerPlayer player = health(Host.player(server, "p", 0, 0), 10_000);
        Host.Monster mob = health(Host.monster(server.overworld(), 0, 5), 10_000);
        mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(100);
        ManasSkillInstance skill = Host.learn(player, Virtue.PATIENCE, true, false);
        assertEquals("No counter reserve is stored.", cast(player, skill, 1, 0, 0));
        assertEquals("Stillness active for 8 s", cast(player, skill, 0, 5000, 20));
        // Stillness lets 40 of the 100-point hit through and banks the other 60.
        assertEquals(40, hit(mob, player), 1e-3);
        VirtueState state = VirtueRuntime.get(player).state(player);
        assertEquals(60, state.counterReserve, 1e-3);
        // The reserve lapses 20 s after its last addition.
        server.tick(400);
        assertEquals("No counter reserve is stored.", cast(player, skill, 1, 0, 0));
        Host.press(player, skill, 0);
        // The restarted Stillness banks 60 again from this hit.
        hit(mob, player);
        // 60 is raised to the 200 minimum, 35% of it spiritual.
        assertEquals("Retribution activated", cast(player, skill, 1, 8000, 15));
        // 130 is 65% of the 200 minimum, the body share, and the spiritual share appears on the
        // next line.
        assertEquals(130, 10_000 - mob.getHealth(), 1e-3);
        assertEquals(70, 1000 - shp(mob), 1e-3);
        assertEquals(0, state.counterReserve);
        server.stop();
    }

    @Test
    void j41EndOfFurySpendsResolveHitsVisibleEnemiesAndProtectsAndHealsCaster() {
        MinecraftServer server = Host.server();
        ServerPlayer player = health(Host.player(server, "p", 0, 0), 10_000);
        Host.Monster mob = health(Host.monster(server.overworld(), 0, 5), 10_000);
        mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(100);
        ManasSkillInstance skill = Host.learn(player, Virtue.PATIENCE, true, true);
        assertEquals("Not enough Resolve.", cast(player, skill, 2, 0, 0));
        for (int i = 0; i < 10; i++) {
            server.tick(25);
            hit(mob, player);
        }
        VirtueState state = VirtueRuntime.get(player).state(player);
        // Each of the 10 hits taken adds one Resolve.
        assertEquals(10, state.resolve);
        player.setHealth(5000);
        assertEquals("End of Fury active for 10 s", cast(player, skill, 2, 25_000, 60));
        assertEquals(0, state.resolve);
        // The cast spends all the Resolve and deals 350 to health and 750 to spiritual health.
        assertEquals(350, 10_000 - mob.getHealth(), 1e-3);
        assertEquals(750, 1000 - shp(mob), 1e-3);
        server.tick(20);
        // The caster heals 200 over the next 20 ticks.
        assertEquals(5200, player.getHealth(), 1e-3);
        // While End of Fury is active, a 100-point hit is cut to 70.
        assertEquals(70, hit(mob, player), 1e-3);
        server.stop();
    }
}
