/*
 * Tests passive virtue effects on a fresh test server in each test. Humility is checked for damage
 * scaled by relative strength and for resisting skill copying. Charity and Joy are checked for
 * regeneration auras and damage shields, Chastity for holy follow-up damage and shorter buffs, and
 * Kindness for shared healing and a modifier that depends on nearby allies. Each test builds
 * entities through Host, grants skills with Host.learn, and reads damage through hit and
 * regeneration multipliers through regen. Some tests set mastery to the skill's cached maximum
 * partway through to compare unmastered and mastered numbers.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import static dev.pellavex.tensuraheavenlyvirtues.Host.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

class PassivesTest {
    @Test
    void j50EqualStandingCutsStrongerFoesHitsAndOwnHitsOnWeakerOnes() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        ManasSkillInstance humility = Host.learn(p, Virtue.HUMILITY, false, true);
        // The strong monster is given 1e6 of both energies through Host.energy so that it outranks
        // the player, while the weak one keeps its defaults.
        Host.Monster weak = Host.monster(server.overworld(), 0, 2), strong = Host.monster(server.overworld(), 2, 0);
        Host.energy(strong, 1e6, 1e6);
        assertEquals(2.0, hit(weak, p), 1e-4);
        // 1.6 is 2 × 0.8, so hits from the stronger foe are cut by 20%, while the weak monster's
        // hit stays at the base 2.0.
        assertEquals(1.6, hit(strong, p), 1e-4);
        assertEquals(1, humility.getMastery());
        // The player's own hit on the weaker monster is also reduced, to 2 × 0.9.
        assertEquals(1.8, hit(p, weak), 1e-4);
        humility.setMastery(humility.getSkill().getCachedMaxMastery());
        // At full mastery the cut from the stronger foe grows to 35% (2 × 0.65), and the player's
        // penalty against the weaker one is gone.
        assertEquals(1.3, hit(strong, p), 1e-4);
        assertEquals(2.0, hit(p, weak), 1e-4);
        server.stop();
    }

    @Test
    void j51UnshakenIdentityBlocksCopyingPlundersButNotThefts() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        ManasSkillInstance humility = Host.learn(p, Virtue.HUMILITY, false, true);
        Host.Monster thief = Host.monster(server.overworld(), 0, 2);
        p.getRandom().setSeed(1); // first roll 0.73: blocked while 50% of copies remain
        assertFalse(SkillHelper.plunderSkill(p, thief, Virtue.HUMILITY.id(), false));
        assertEquals(1, humility.getMastery());
        p.getRandom().setSeed(6400); // first roll 0.30: passes at 50%, blocked at 15%
        assertTrue(SkillHelper.plunderSkill(p, thief, Virtue.HUMILITY.id(), false));
        // The copy is removed from the thief so that the next plunder attempt does not meet a
        // skill the thief already holds.
        SkillAPI.getSkillsFrom(thief).forgetSkill(Virtue.HUMILITY.id(), null);
        humility.setMastery(humility.getSkill().getCachedMaxMastery());
        p.getRandom().setSeed(6400);
        assertFalse(SkillHelper.plunderSkill(p, thief, Virtue.HUMILITY.id(), false));
        p.getRandom().setSeed(1);
        // With the last argument true, the plunder succeeds even on the seed whose roll blocked
        // copying. The next line shows that the player no longer holds Humility, so the skill was
        // taken rather than copied.
        assertTrue(SkillHelper.plunderSkill(p, thief, Virtue.HUMILITY.id(), true));
        assertTrue(SkillAPI.getSkillsFrom(p).getSkill(Virtue.HUMILITY.id()).isEmpty());
        server.stop();
    }

    @Test
    void j52j53BenevolentSoulRegenAuraHealedAllyShieldAndSelflessProtection() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        Host.learn(p, Virtue.CHARITY, true, true);
        assertEquals(1.30, regen(p, false), 1e-6);
        Host.learn(p, Virtue.JOY, true, true); // Radiant Existence heals the ally on the pulse
        Mob ally = Host.mob(EntityType.PIG, p, p, 3, 0), far = Host.mob(EntityType.PIG, p, p, 25, 0);
        Host.Monster monster = Host.monster(server.overworld(), 0, 2);
        // One 20-tick pulse lets the aura and Joy's heal reach entities within range: the ally
        // stands 3 blocks away and the far pig 25 blocks away.
        server.tick(20);
        assertEquals(1.20, regen(ally, false), 1e-6);
        assertEquals(1.0, regen(far, false), 1e-6);
        // The holder takes 65% of a hit and the nearby ally 90%, while the far pig, out of range,
        // takes the full 2.0.
        assertEquals(2 * 0.65, hit(monster, p), 1e-4);
        assertEquals(2 * 0.9, hit(monster, ally), 1e-4);
        assertEquals(2.0, hit(monster, far), 1e-4);
        server.stop();
    }

    @Test
    void j55SacredEssenceHolyFollowUpAndBuffWeakening() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0), q = Host.player(server, "b", 9, 0);
        Host.learn(p, Virtue.CHASTITY, false, true);
        Host.learn(q, Virtue.CHASTITY, true, true);
        Mob zombie = Host.mob(EntityType.ZOMBIE, p, null, 0, 2), vex = Host.mob(EntityType.VEX, p, null, 1, 2);
        // The follow-up adds 25 against the zombie and 50 against the vex, on top of the base 2.
        assertEquals(2 + 25, hit(p, zombie), 1e-4);
        assertEquals(2 + 50, hit(p, vex), 1e-4);
        vex.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 400, 0));
        vex.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, 0));
        q.getRandom().setSeed(4096); // first roll 0.098 < 20%
        // q's skill was learned with the first flag true, and q's follow-up adds 120 on the seeded
        // roll.
        assertEquals(2 + 120, hit(q, vex), 1e-4);
        // The 400-tick speed effect drops to 300 after the hit, while the 200-tick strength effect
        // keeps its length.
        assertEquals(300, vex.getEffect(MobEffects.MOVEMENT_SPEED).getDuration());
        assertEquals(200, vex.getEffect(MobEffects.DAMAGE_BOOST).getDuration());
        server.stop();
    }

    @Test
    void j56EmpathicResonanceSharesRealHealingOnce() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        Host.learn(p, Virtue.KINDNESS, false, true);
        Mob ally = Host.mob(EntityType.PIG, p, p, 3, 0);
        p.setHealth(10);
        p.heal(4);
        // p's 4-point heal lands in full, and the ally also gains health from it, reading 10.6
        // afterwards.
        assertEquals(14, p.getHealth(), 1e-4);
        assertEquals(10.6, ally.getHealth(), 1e-4);
        ally.heal(4);
        // The ally's 4-point heal passes 1 point, a quarter, back to p (14 to 15).
        assertEquals(15, p.getHealth(), 1e-4);
        server.stop();
    }

    @Test
    void j57BenevolentWillAloneOrAmongAllies() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        Host.learn(p, Virtue.KINDNESS, false, true);
        // The monster's health is raised to 500 so that repeated hits never kill it.
        Host.Monster monster = health(Host.monster(server.overworld(), 0, 2), 500);
        // Alone, the holder deals 2 × 1.15 and takes 2 × 0.9.
        assertEquals(2.3, hit(p, monster), 1e-4);
        assertEquals(1.8, hit(monster, p), 1e-4);
        Mob ally = Host.mob(EntityType.PIG, p, p, 3, 0);
        // After a pulse with an ally within 3 blocks, both of the holder's numbers return to 2.0,
        // and the ally's own hit gains 10%.
        server.tick(20);
        assertEquals(2.0, hit(p, monster), 1e-4);
        assertEquals(2.0, hit(monster, p), 1e-4);
        assertEquals(2.2, hit(ally, monster), 1e-4);
        server.stop();
    }
}
