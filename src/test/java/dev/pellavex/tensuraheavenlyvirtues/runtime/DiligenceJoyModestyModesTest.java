/*
 * Exercises the mastered Diligence, Joy and Modesty cast modes on a hosted server. Each test
 * spawns a player and targets with 10,000 health through big, then learns the virtue with
 * Host.learn. It casts one mode with cast and checks the returned message, then advances ticks and
 * reads health, spiritual health, attributes and effects. lost and conceal turn entity state into
 * the numbers compared against, so lost must change together with the health big sets. Every test
 * stops its own server.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import static dev.pellavex.tensuraheavenlyvirtues.Host.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Diligence, Joy and Modesty modes cast by a key press of a player holding the skill (mastered), at a mob 5 blocks ahead. */
class DiligenceJoyModestyModesTest {
    /**
     * Spawns a monster at (x, z) in the player's level and sets its health to 10,000, so every
     * amount of damage asserted here leaves it alive and can be read back through lost.
     */
    static Host.Monster big(ServerPlayer near, double x, double z) {
        return health(Host.monster(near.serverLevel(), x, z), 10_000);
    }

    /**
     * Damage taken so far, measured against the 10,000 that big sets; it is only meaningful for
     * entities given that health, e.g. 9,650 left gives 350.
     */
    static double lost(LivingEntity entity) {
        return 10_000 - entity.getHealth();
    }

    /**
     * Presence concealment level; the tests expect 3 under a mastered veil, 1 while exposed, 2 for
     * an unmastered veil and 0 once it ends.
     */
    static double conceal(LivingEntity entity) {
        return entity.getAttributeValue(TensuraAttributes.PRESENCE_CONCEALMENT);
    }

    @Test
    void j42UnrelentingStrideDashesAlongYawHittingEachSweptEnemyUntilABlock() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "p", 0, 0);
        // Targets at 1, 5 and 18 blocks along +z; the block set at z 15 lies between the second
        // and third.
        Host.Monster adjacent = big(player, 0, 1), swept = big(player, 0, 5), beyond = big(player, 0, 18);
        server.overworld().setBlock(new BlockPos(0, 0, 15), true);
        ManasSkillInstance skill = Host.learn(player, Virtue.DILIGENCE, true, false);
        assertEquals("Unrelenting Stride activated", cast(player, skill, 0, 2000, 5));
        assertEquals(99_700, TensuraStorages.getExistenceFrom(player).getAura());
        server.tick(10);
        // After 10 ticks the caster stands at z 14.7, short of the block at z 15, so the enemy at
        // 18 is never reached.
        assertEquals(14.7, player.getZ(), 1e-6);
        // Each swept enemy takes the same 350 once; the one past the block takes none.
        assertEquals(350, lost(adjacent), 1e-3);
        assertEquals(350, lost(swept), 1e-3);
        assertEquals(0, lost(beyond));
        server.stop();
    }

    @Test
    void j43PerfectExecutionRaisesAttackSpeedAndDamage() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "p", 0, 0);
        Host.Monster mob = big(player, 0, 5);
        ManasSkillInstance skill = Host.learn(player, Virtue.DILIGENCE, true, false);
        // Attack speed goes from 4.0 to 5.6 (4.0 x 1.4), and a hit that deals 2.0 unbuffed now
        // deals 2.8 (2.0 x 1.4).
        assertEquals("Perfect Execution active for 18 s: +40% attack speed, +40% damage", cast(player, skill, 1, 10_000, 40));
        assertEquals(5.6, player.getAttributeValue(Attributes.ATTACK_SPEED), 1e-9);
        assertEquals(2.8, hit(player, mob), 1e-3);
        // 360 ticks is the full 18 s at 20 ticks per second, after which attack speed is back at
        // 4.0.
        server.tick(360);
        assertEquals(4.0, player.getAttributeValue(Attributes.ATTACK_SPEED), 1e-9);
        server.stop();
    }

    @Test
    void j44ThousandfoldEndeavorStrikesSixTimesSkippingStepsOutOfRangeThenFinishes() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "p", 0, 0);
        Host.Monster mob = big(player, 0, 5);
        ManasSkillInstance skill = Host.learn(player, Virtue.DILIGENCE, true, false);
        // Looking straight up aims at nothing, so the cast fails before any aura is spent on the
        // real cast.
        player.lookAt(new Vec3(0, 100, 0));
        assertEquals("No valid target.", cast(player, skill, 2, 0, 0));
        player.lookAt(mob.getBoundingBox().getCenter());
        assertEquals("Thousandfold Endeavor active for 3 s", cast(player, skill, 2, 25_000, 45));
        assertEquals(99_000, TensuraStorages.getExistenceFrom(player).getAura());
        // The first strike lands on the cast itself; one more lands within the next 10 ticks,
        // giving 300.
        assertEquals(150, lost(mob), 1e-3);
        server.tick(10);
        assertEquals(300, lost(mob), 1e-3);
        // Moving the mob 40 blocks away for 20 ticks makes the strikes due in that window miss;
        // bringing it back lets the rest land.
        mob.teleportTo(0, 0, 40);
        server.tick(20);
        mob.teleportTo(0, 0, 5);
        // Four of the six 150-damage strikes land, 4 x 150 = 600, and the finisher takes spiritual
        // health, not health.
        server.tick(30);
        // Strikes 3 and 4 were skipped; the finisher is 100 spiritual at 0 Momentum.
        assertEquals(600, lost(mob), 1e-3);
        assertEquals(100, 1000 - shp(mob), 1e-3);
        server.stop();
    }

    @Test
    void j45DawnsEmbraceHealsCleansesAndEmpowersCasterAndVisibleAllies() {
        MinecraftServer server = Host.server();
        ServerPlayer player = health(Host.player(server, "p", 0, 0), 10_000);
        Host.Monster mob = big(player, 0, 5), pet = ally(big(player, 3, 0), player);
        ManasSkillInstance skill = Host.learn(player, Virtue.JOY, true, false);
        // Caster and pet start at 1,000 health, 100 spiritual health and poisoned, so the heal,
        // the spiritual restore and the cleanse each show as exact values.
        for (LivingEntity ally : new LivingEntity[]{player, pet}) {
            ally.setHealth(1000);
            TensuraStorages.getExistenceFrom(ally).setSpiritualHealth(100);
            ally.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 0));
        }
        assertEquals("Dawn's Embrace active for 15 s", cast(player, skill, 0, 8000, 30));
        for (LivingEntity ally : new LivingEntity[]{player, pet}) {
            // Both reach 4,500 health (+3,500) and 350 spiritual health (+250), and every effect,
            // the poison included, is gone.
            assertEquals(4500, ally.getHealth(), 1e-3);
            assertEquals(350, shp(ally), 1e-3);
            assertTrue(ally.getActiveEffects().isEmpty());
        }
        assertEquals(0, lost(mob));
        // The enemy is untouched by the cast, and a 2.0 hit now deals 2.4 (x 1.2).
        assertEquals(2.4, hit(player, mob), 1e-3);
        server.stop();
    }

    @Test
    void j46LightOfCelebrationSpeedsAndEmpowersAlliesAndBurnsVisibleEnemies() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "p", 0, 0);
        Host.Monster mob = big(player, 0, 5), hidden = big(player, 0, -5);
        // The block at (0, 1, -2) stands between the caster and the mob 5 blocks behind, so only
        // the mob in front is hit by the wave.
        server.overworld().setBlock(new BlockPos(0, 1, -2), true);
        Host.Monster pet = ally(big(player, 3, 0), player);
        ManasSkillInstance skill = Host.learn(player, Virtue.JOY, true, false);
        assertEquals("Light of Celebration active for 10 s", cast(player, skill, 1, 12_000, 20));
        // 700 holy; the caster's own +25% is already on when the wave lands.
        assertEquals(875, lost(mob), 1e-3);
        assertEquals(0, lost(hidden));
        assertEquals(0, lost(pet));
        // Caster speed 0.115 is 0.1 x 1.15; the pet gains the same 15% on its own base speed.
        assertEquals(0.115, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(pet.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue() * 1.15, pet.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        server.tick(30);
        // Thirty ticks later a 2.0 hit deals 2.5, the caster's 25%.
        assertEquals(2.5, hit(player, mob), 1e-3);
        server.stop();
    }

    @Test
    void j47VeilOfHumblenessConcealsAndEndsOrExposesOnAttack() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "p", 0, 0);
        ServerPlayer novice = Host.player(server, "n", 6, 0);
        Host.Monster mob = big(player, 0, 5);
        ManasSkillInstance skill = Host.learn(player, Virtue.MODESTY, true, false);
        assertEquals("Veil of Humbleness active for 20 s", cast(player, skill, 0, 6000, 30));
        assertEquals(3, conceal(player));
        // Veiled speed 0.125 is 0.1 x 1.25.
        assertEquals(0.125, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        mob.setTarget(player);
        // A veiled caster cannot become a mob's target; the assignment is cleared.
        assertNull(mob.getTarget());
        // Mastered: an attack exposes the caster (concealment 1) for 3 s.
        hit(player, mob);
        assertEquals(1, conceal(player));
        // 60 ticks cover the 3 s exposure, after which concealment is back at 3.
        server.tick(60);
        assertEquals(3, conceal(player));
        // Unmastered: level 2, and an attack ends the veil.
        Host.press(novice, Host.learn(novice, Virtue.MODESTY, false, false), 0);
        assertEquals(2, conceal(novice));
        server.tick(20);
        hit(novice, mob);
        assertEquals(0, conceal(novice));
        mob.setTarget(novice);
        // Once the unmastered veil ends, the mob can target the novice again.
        assertEquals(novice, mob.getTarget());
        server.stop();
    }

    @Test
    void j48j76ShatteredMaskStripsIllusionsHurtsJumpsAndWeakensCritsAndBuffs() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "p", 0, 0);
        ServerPlayer masked = health(Host.player(server, "m", 0, 5), 10_000);
        // near stands about 4.2 blocks from masked and so shares the area damage; dummy stands far
        // off and serves only as the target for masked's own hit.
        Host.Monster near = big(player, 3, 8), dummy = big(player, 20, 20);
        masked.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 400, 0));
        masked.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 400, 0));
        ManasSkillInstance skill = Host.learn(player, Virtue.MODESTY, true, false);
        assertEquals("Shattered Mask active for 12 s", cast(player, skill, 1, 9000, 15));
        assertEquals(450, lost(masked), 1e-3);
        assertEquals(450, lost(near), 1e-3);
        // Invisibility is stripped while Strength stays on, only weakened.
        assertNull(masked.getEffect(MobEffects.INVISIBILITY));
        server.tick(1);
        // Strength's +3 is halved and the 1.5 critical becomes 1 + 0.5 x 70%.
        masked.fallDistance = 1;
        // (2 + 1.5) x 1.35 = 4.725: base 2 plus half of Strength's 3, times the weakened critical
        // multiplier.
        assertEquals((2 + 1.5) * 1.35, hit(masked, dummy), 1e-3);
        server.stop();
    }

    @Test
    void j49NamelessExistenceHidesResistsTheftAndFirstAttackStrikesTheSoul() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "p", 0, 0);
        Host.Monster mob = big(player, 0, 5);
        ManasSkillInstance skill = Host.learn(player, Virtue.MODESTY, true, false);
        assertEquals("Nameless Existence active for 15 s", cast(player, skill, 2, 20_000, 60));
        assertEquals(3, conceal(player));
        // While hidden, CopyProtection.remaining reports 0.2 for this caster against this mob.
        assertEquals(0.2, CopyProtection.remaining(player, mob, true), 1e-9);
        mob.setTarget(player);
        assertNull(mob.getTarget());
        // The first attack deals its normal 2, strips 700 spiritual health and drops concealment
        // to 0.
        assertEquals(2, hit(player, mob), 1e-3);
        assertEquals(700, 1000 - shp(mob), 1e-3);
        assertEquals(0, conceal(player));
        server.tick(20);
        hit(player, mob);
        // A second attack 20 ticks later takes no more spiritual health, so the soul strike
        // applies to the first attack only.
        assertEquals(700, 1000 - shp(mob), 1e-3);
        server.stop();
    }
}
