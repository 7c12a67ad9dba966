/*
 * Tests hooks that watch health gains, movement steps and Pride's copy chance, each on its own
 * server from Host. Kindness passes a share of its holder's real healing to an ally. Patience
 * eases a movement slow. The Diligence runtime decides whether an entity is moving from accepted
 * steps. Humility lowers the chance that Pride copies a skill from its holder.
 */
package dev.pellavex.tensuraheavenlyvirtues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.runtime.VirtueRuntime;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.unique.PrideSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class HealingMovementCopyMixinTest {
    @Test
    void j115HealingObservationReportsOnlyHealthAndSpiritualHealthGained() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        Host.learn(p, Virtue.KINDNESS, true, true); // shares 25% of its holder's healing, SHP too
        Mob ally = Host.mob(EntityType.PIG, p, p, 2, 0);
        IExistence mine = TensuraStorages.getExistenceFrom(p), its = TensuraStorages.getExistenceFrom(ally);
        ally.setHealth(2);
        its.setSpiritualHealth(100);
        p.setHealth(15);
        // At 15 of the player's default 20 health, the first heal adds only 5 and the second adds
        // nothing. The ally therefore gets 25% of 5 = 1.25, not a share of the 20 requested.
        p.heal(10);
        p.heal(10);
        assertEquals(2 + 5 * 0.25, ally.getHealth(), 1e-4);
        // SHP is set to 900 first so that the gain checked below is the 100 added by the next
        // call. The ally's 100 SHP then rises by 25.
        mine.setSpiritualHealth(900);
        mine.setSpiritualHealth(1000);
        assertEquals(100 + 100 * 0.25, its.getSpiritualHealth(), 1e-6);
        server.stop();
    }

    @Test
    void j61j116ControlSlowIsEasedAndEffectRemovalRefreshesNextTick() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        Host.learn(p, Virtue.PATIENCE, false, true); // Calm Mind eases half of a control slow
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 400, 0));
        server.tick();
        assertEquals(0.0925, p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
        p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        // The speed only returns to 0.1 on the tick after the effect is removed.
        server.tick();
        assertEquals(0.1, p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
        server.stop();
    }

    @Test
    void j117MovementCountsOnlyAcceptedOrdinarySteps() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        Host.learn(p, Virtue.DILIGENCE, false, true);
        VirtueRuntime runtime = VirtueRuntime.get(p);
        // This block sits in the path of the first move to z = 1.5, so that step is stopped.
        server.overworld().setBlock(new BlockPos(0, 0, 1), true);
        // Starting from 0,0, the moves are: blocked, a 5-block jump treated as a teleport, a 0.01
        // step under the 0.02 floor, and finally a 0.49 step.
        double[][] moves = {{0, 1.5}, {-5, 0}, {-5.01, 0}, {-5.5, 0}};
        boolean[] counted = {false, false, false, true}; // stopped by a block, teleport, under 0.02, a step
        for (int i = 0; i < moves.length; i++) {
            p.connection.handleMovePlayer(new ServerboundMovePlayerPacket(moves[i][0], 0, moves[i][1], true));
            assertEquals(counted[i], runtime.moving(p), "move " + i);
        }
        // After 20 ticks with no new step, the player no longer counts as moving.
        server.tick(20);
        assertFalse(runtime.moving(p));
        // A mob moved by travel, not by a packet, is tracked by the same runtime.
        Mob mob = new Mob(EntityType.PIG, server.overworld());
        server.overworld().addFreshEntity(mob);
        Host.learn(mob, Virtue.DILIGENCE, false, true);
        mob.travel(new Vec3(0.3, 0, 0));
        assertTrue(runtime.moving(mob));
        server.stop();
    }

    /**
     * Pride subclass that keeps the last chance copyOnEffect returned, so the test can read the
     * chance without relying on a random roll.
     */
    static class Probe extends PrideSkill {
        double seen;

        @Override
        public double copyOnEffect(LivingEntity victim, ManasSkillInstance pride, ManasSkill copied) {
            return seen = super.copyOnEffect(victim, pride, copied);
        }
    }

    @Test
    void j119PrideCopyChanceScaledByUnshakenIdentityOfTheSource() {
        MinecraftServer server = Host.server();
        ServerPlayer p = Host.player(server, "a", 0, 0);
        ManasSkillInstance humility = Host.learn(p, Virtue.HUMILITY, false, true);
        Host.Monster copier = Host.monster(server.overworld(), 0, 2);
        SkillAPI.getSkillsFrom(copier).learnSkill(PrideSkill.ID);
        ManasSkillInstance pride = SkillAPI.getSkillsFrom(copier).getSkill(PrideSkill.ID).orElseThrow();
        PrideSkill skill = (PrideSkill) pride.getSkill();
        // When the damage comes from the unmastered Humility holder, Pride's base chance of 0.1 is
        // halved. The damage with no source below keeps the full 0.1.
        assertEquals(0.1 * 0.5, skill.copyOnDamage(copier, pride, humility, new DamageSource(DamageTypes.PLAYER_ATTACK, p, p)), 1e-9);
        assertEquals(0.1, skill.copyOnDamage(copier, pride, humility, new DamageSource(DamageTypes.PLAYER_ATTACK, null, null)), 1e-9);
        Probe probe = new Probe();
        copier.getRandom().setSeed(1); // rolls 0.73 and 0.41: nothing is really copied
        MobEffectInstance effect = new MobEffectInstance(MobEffects.WEAKNESS, 100, 0);
        // Marks Humility as the effect's source ability, which is how onEffectAdded finds whose
        // Humility applies.
        effect.tensura$setSourceAbility(humility);
        probe.onEffectAdded(pride, copier, p, Changeable.of(effect));
        assertEquals(0.1 * 0.5, probe.seen, 1e-9);
        // At full mastery the factor drops from 0.5 to 0.15, giving 0.015.
        humility.setMastery(humility.getSkill().getCachedMaxMastery());
        probe.onEffectAdded(pride, copier, p, Changeable.of(effect));
        assertEquals(0.1 * 0.15, probe.seen, 1e-9);
        assertEquals(0.1, probe.copyOnEffect(copier, pride, humility.getSkill()), 1e-9); // no source outside onEffectAdded
        server.stop();
    }
}
