/*
 * Tests the modes of Chastity and Kindness: Purification, Sacred Lance, Immaculate Domain, Soul
 * Bond, Merciful Accord and Collective Miracle. Each test starts a server, places a caster with
 * monsters made hostile or allied through the mob and ally helpers, and casts through cast. It
 * then checks the returned text, health, spiritual health, effects and the visual styles recorded
 * for the caster.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import static dev.pellavex.tensuraheavenlyvirtues.Host.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualStyle;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

class ChastityKindnessModesTest {
    @Test
    void j30PurificationShortensEnemyBuffsOrCleansesAllies() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "Caster", 0, 0);
        ManasSkillInstance chastity = Host.learn(p, Virtue.CHASTITY, true, false);
        Host.Monster enemy = mob(p, 0, 5);
        // An enemy without any effect on it does not make a Purification target.
        assertEquals("No valid target.", cast(p, chastity, 0, 0, 0));
        enemy.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 400, 0));
        assertEquals("Purification active for 5 s", cast(p, chastity, 0, 4000, 8));
        // The enemy's 400-tick Strength is cut to 200.
        assertEquals(200, enemy.getEffect(MobEffects.DAMAGE_BOOST).getDuration());
        // The enemy is moved behind the caster, so the second cast cleanses the caster's Poison
        // and the friend's Weakness instead.
        enemy.setPos(0, 0, -5);
        server.tick(160);
        p.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 0));
        Host.Monster friend = ally(p, 0, 5);
        friend.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0));
        cast(p, chastity, 0, 4000, 8);
        assertTrue(p.getActiveEffects().isEmpty() && friend.getActiveEffects().isEmpty());
        // The enemy's hit on the caster is still reduced afterwards, to 80% of 13.
        assertEquals(13 * 0.8, hit(enemy, p), 1e-4);
        server.stop();
    }

    @Test
    void j31SacredLancePiercesTargetsInLineUpToItsLimit() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "Caster", 0, 0);
        List<Host.Monster> line = List.of(mob(p, 0, 5), mob(p, 0, 9), mob(p, 0, 14));
        // A block at z 12 stands before the third mob at z 14, so the lance stops after two hits.
        p.serverLevel().setBlock(new BlockPos(0, 1, 12), true);
        String hit = "Sacred Lance hit entity.minecraft.zombie: 450 HP and 300 SHP lost|";
        assertEquals(hit + hit + "Sacred Lance activated", cast(p, Host.learn(p, Virtue.CHASTITY, true, false), 1, 8000, 12));
        for (int i = 0; i < 3; i++) {
            // Each hit mob loses 450 of 2 000 HP and 300 of 1 000 SHP; the mob behind the block
            // keeps both.
            assertEquals(i < 2 ? 1550 : 2000, line.get(i).getHealth(), 1e-4);
            assertEquals(i < 2 ? 700 : 1000, shp(line.get(i)), 1e-6);
        }
        assertTrue(styles(p).containsAll(List.of(VisualStyle.BEAM, VisualStyle.IMPACT)));
        ServerPlayer q = Host.player(server, "Novice", 100, 0);
        List<Host.Monster> pair = List.of(mob(q, 0, 5), mob(q, 0, 9));
        // The unmastered lance hits only the first mob, for 250, and leaves the second untouched.
        cast(q, Host.learn(q, Virtue.CHASTITY, false, false), 1, 8000, 12);
        assertEquals(1750, pair.get(0).getHealth(), 1e-4);
        assertEquals(2000, pair.get(1).getHealth(), 1e-4);
        // A mob standing in the caster is pierced too.
        ServerPlayer r = Host.player(server, "Close", 200, 0);
        Host.Monster close = mob(r, 0, 0.4);
        cast(r, Host.learn(r, Virtue.CHASTITY, false, false), 1, 8000, 12);
        assertEquals(1750, close.getHealth(), 1e-4);
        server.stop();
    }

    @Test
    void j32ImmaculateDomainBurnsEnemiesAndShieldsAllies() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "Caster", 0, 0);
        Host.Monster enemy = mob(p, 0, 5);
        Host.Monster friend = ally(p, 0, -5);
        assertEquals("Immaculate Domain active for 20 s", cast(p, Host.learn(p, Virtue.CHASTITY, true, false), 2, 30_000, 90));
        // The cast deals 350 at once, then 35 more during the next 20 ticks.
        assertEquals(2000 - 350, enemy.getHealth(), 1e-4);
        server.tick(20);
        assertEquals(2000 - 385, enemy.getHealth(), 1e-4);
        friend.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 0));
        // An allied 200-tick Poison lands at 60, 70% shorter.
        assertEquals(60, friend.getEffect(MobEffects.POISON).getDuration());
        server.stop();
    }

    @Test
    void j33SoulBondSharesHealingUpToTheBondLimit() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "Caster", 0, 0);
        ManasSkillInstance kindness = Host.learn(p, Virtue.KINDNESS, false, false);
        Host.Monster friend = ally(p, 0, 5);
        assertEquals("Soul Bond active for 60 s", cast(p, kindness, 0, 5000, 15));
        assertTrue(styles(p).contains(VisualStyle.TETHER));
        // At 50 of 100 health, a heal of 100 on the friend gives the caster 25.
        p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        p.setHealth(50);
        friend.setHealth(1000);
        friend.heal(100);
        assertEquals(75, p.getHealth(), 1e-4);
        // The bond is still inside its 60 s after 300 ticks, so a new ally in front cannot be
        // bonded: the bond limit is reached.
        server.tick(300);
        friend.setPos(3, 0, 0);
        ally(p, 0, 5);
        assertEquals("You cannot hold any more Soul Bonds.", cast(p, kindness, 0, 0, 0));
        server.stop();
    }

    @Test
    void j34MercifulAccordPacifiesUntilTheTargetIsHit() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "Caster", 0, 0);
        Host.Monster mob = mob(p, 0, 5);
        mob.setTarget(p);
        assertEquals("Merciful Accord active for 15 s", cast(p, Host.learn(p, Virtue.KINDNESS, true, false), 1, 6000, 25));
        // The mob's target is cleared, and a later attempt to target the caster is refused too.
        assertNull(mob.getTarget());
        mob.setTarget(p);
        assertNull(mob.getTarget());
        assertEquals(7.5, hit(mob, p), 1e-4);
        // While the accord holds, the caster's regeneration reads 1.15.
        assertEquals(1.15, regen(p, true), 1e-6);
        // The caster's own attack ends the accord: regeneration drops back to 1 and the mob may
        // target again.
        p.attack(mob);
        assertEquals(1, regen(p, true), 1e-6);
        mob.setTarget(p);
        assertEquals(p, mob.getTarget());
        server.stop();
    }

    @Test
    void j35CollectiveMiracleGrowsWithBondsAndProtectsTheBonded() {
        // A Soul Bond cooldown of 0 lets two bonds be cast back to back.
        MinecraftServer server = Host.server("[skills.kindness.soulBond.mastered]\ncooldownSeconds = 0\n");
        ServerPlayer p = Host.player(server, "Caster", 0, 0);
        ManasSkillInstance kindness = Host.learn(p, Virtue.KINDNESS, true, false);
        // Each bonded friend is moved aside to x 3 or x −3, leaving the spot in front free for the
        // next ally.
        for (int side : new int[]{3, -3}) {
            Host.Monster friend = ally(p, 0, 5);
            cast(p, kindness, 0, 5000, 0);
            friend.setPos(side, 0, 0);
            server.tick();
        }
        Host.Monster enemy = mob(p, 0, 5);
        assertEquals("Collective Miracle active for 10 s", cast(p, kindness, 2, 25_000, 80));
        // The cast deals 900 at once to the enemy.
        assertEquals(2000 - 900, enemy.getHealth(), 1e-4);
        assertTrue(styles(p).contains(VisualStyle.BEAM));
        assertEquals(7.5, hit(enemy, p), 1e-4);
        server.stop();
    }
}
