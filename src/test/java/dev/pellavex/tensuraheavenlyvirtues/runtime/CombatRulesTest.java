/*
 * Tests the passive rules that apply when a virtue holder is fought: damage reductions and their
 * cap, combat start and Resolve, drain resistance, steal resistance, shortened harmful effects and
 * concealment from mob targeting. The private mob helper spawns a monster with a set attack damage
 * and splits the given EP evenly between two energy pools. Results are read through the hit, shp
 * and drain helpers and through VirtueRuntime state.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import static dev.pellavex.tensuraheavenlyvirtues.Host.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.wither.WitherBoss;

import org.junit.jupiter.api.Test;

class CombatRulesTest {
    private static Host.Monster mob(ServerLevel level, double x, double z, double attack, double ep) {
        Host.Monster mob = Host.monster(level, x, z);
        mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(attack);
        Host.energy(mob, ep / 2, ep / 2);
        return mob;
    }

    @Test
    void j74IncomingReductionsMultiplyDownToTheCap() {
        MinecraftServer server = Host.server("[general]\ndamageReductionCapPercent = 25.0\n");
        ServerPlayer holder = Host.player(server, "Humble", 0, 0);
        Host.learn(holder, Virtue.HUMILITY, false, true);
        Host.learn(holder, Virtue.KINDNESS, false, true);
        // An attack of 10 makes the arithmetic plain: the hit lands as 10 × 0.75.
        Host.Monster strong = mob(server.overworld(), 0, 2, 10, 1_000_000);
        // Equal Standing's 20% and Benevolent Will's solo 10% would make 28%; the cap allows 25%.
        assertEquals(7.5, hit(strong, holder), 1e-5);
        server.stop();
    }

    @Test
    void j75HitsStartCombatAndSpiritualHitsCountOneTickLater() {
        MinecraftServer server = Host.server();
        VirtueRuntime runtime = VirtueRuntime.get(server);
        ServerPlayer holder = Host.player(server, "Patient", 0, 0);
        Host.learn(holder, Virtue.PATIENCE, false, true);
        Host.learn(holder, Virtue.HUMILITY, false, true);
        Host.Monster ghost = mob(server.overworld(), 0, 2, 10, 1_000_000);
        TensuraStorages.getExistenceFrom(holder).setSpiritualHealth(100);
        TensuraDamageHelper.directSpiritualHurt(holder, ghost, new DamageSource(DamageTypes.MOB_ATTACK, ghost, ghost), 10);
        // A spiritual hit of 10 leaves 92 of 100 SHP, so only 8 got through.
        assertEquals(92, shp(holder), 1e-5);
        VirtueState state = runtime.find(holder);
        // Resolve is not counted at the moment of the spiritual hit; it appears one tick later.
        assertEquals(0, state.resolve);
        server.tick();
        assertEquals(1, state.resolve);
        // The combat timer is set 200 ticks after the runtime's current time.
        assertEquals(runtime.now() + 200, (long) state.timers.get("combat"));
        server.tick(10);
        // A plain hit of 10 lands as 8 × 0.96 and adds a second Resolve.
        assertEquals(8 * 0.96, hit(ghost, holder), 1e-5);
        assertEquals(2, state.resolve);
        Host.Monster friend = Host.ally(mob(server.overworld(), 2, 0, 10, 10), holder);
        server.tick(10);
        friend.doHurtTarget(holder);
        // A hit from an allied mob leaves Resolve unchanged.
        assertEquals(2, state.resolve);
        server.stop();
    }

    @Test
    void j54j59j77HostileDrainsAreReducedByEachResistance() {
        MinecraftServer server = Host.server();
        ServerPlayer holder = Host.player(server, "Chaste", 0, 0);
        Host.learn(holder, Virtue.CHASTITY, false, true);
        Host.learn(holder, Virtue.TEMPERANCE, false, true);
        Host.Monster leech = mob(server.overworld(), 0, 3, 0, 10);
        // The two resistances multiply for either flag: 100 × 0.7 × 0.65 = 45.5.
        assertEquals(100 * 0.7 * 0.65, drain(holder, leech, true), 1e-6);
        assertEquals(100 * 0.7 * 0.65, drain(holder, leech, false), 1e-6);
        // A drain with no source or with an allied source is taken in full.
        assertEquals(100, drain(holder, null, true), 1e-6);
        assertEquals(100, drain(holder, Host.ally(leech, holder), true), 1e-6);
        server.stop();
    }

    @Test
    void j78PlunderIsBlockedByNamelessStealResistance() {
        MinecraftServer server = Host.server("[skills.modesty.namelessExistence.mastered]\nstealResistancePercent = 100.0\n");
        ServerPlayer holder = Host.player(server, "Nameless", 0, 0);
        ManasSkillInstance humility = Host.learn(holder, Virtue.HUMILITY, false, true);
        Host.Monster thief = mob(server.overworld(), 0, 3, 0, 10);
        // Without Modesty the first plunder succeeds, so Humility has to be learned again below.
        assertTrue(SkillHelper.plunderSkill(holder, thief, Virtue.HUMILITY.id(), true));
        ManasSkillInstance modesty = Host.learn(holder, Virtue.MODESTY, true, true);
        Host.press(holder, modesty, 2);
        humility = Host.learn(holder, Virtue.HUMILITY, false, true);
        Host.Monster second = mob(server.overworld(), 3, 0, 0, 10);
        // With steal resistance set to 100% in config, all twenty attempts fail, and the same
        // instance stays with mastery 1.
        for (int i = 0; i < 20; i++) assertFalse(SkillHelper.plunderSkill(holder, second, Virtue.HUMILITY.id(), true));
        assertSame(humility, SkillAccess.instance(holder, Virtue.HUMILITY));
        assertEquals(1, humility.getMastery());
        server.stop();
    }

    @Test
    void j54j79HarmfulEffectsAreShortenedOrCancelled() {
        MinecraftServer server = Host.server();
        VirtueRuntime runtime = VirtueRuntime.get(server);
        ServerPlayer holder = Host.player(server, "Chaste", 0, 0);
        ManasSkillInstance chastity = Host.learn(holder, Virtue.CHASTITY, false, true);
        Host.Monster witch = mob(server.overworld(), 0, 3, 0, 10);
        // The job count is taken before the poison, to show that shortening it adds exactly one
        // job.
        int jobs = runtime.jobCount();
        MobEffectInstance poison = new MobEffectInstance(MobEffects.POISON, 200, 1);
        poison.tensura$setSource(witch);
        assertTrue(holder.addEffect(poison, witch));
        MobEffectInstance applied = holder.getEffect(MobEffects.POISON);
        // The 200-tick Poison is halved to 100, while its amplifier, source and cures carry over.
        assertEquals(100, applied.getDuration());
        assertEquals(1, applied.getAmplifier());
        assertSame(witch, applied.tensura$getSource());
        assertEquals(poison.getCures(), applied.getCures());
        assertEquals(jobs + 1, runtime.jobCount());
        assertEquals(1, chastity.getMastery());
        // A 1-tick Blindness is refused outright.
        assertFalse(holder.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 1, 0), witch));
        assertNull(holder.getEffect(MobEffects.BLINDNESS));
        holder.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, 0), witch);
        // Speed, a beneficial effect, keeps its full 200 ticks.
        assertEquals(200, holder.getEffect(MobEffects.MOVEMENT_SPEED).getDuration());
        server.tick(20);
        holder.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0));
        // Twenty ticks later a Weakness with no source is still halved, yet mastery stays at 1.
        assertEquals(100, holder.getEffect(MobEffects.WEAKNESS).getDuration());
        assertEquals(1, chastity.getMastery());
        // Mastered Pure Vessel also shortens control effects, by 85%.
        ServerPlayer pure = Host.player(server, "Pure", 5, 0);
        Host.learn(pure, Virtue.CHASTITY, true, true);
        pure.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 0));
        // 200 ticks less 85% leaves 30.
        assertEquals(30, pure.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration());
        server.stop();
    }

    @Test
    void j67j80MobsAreDeniedConcealedTargetsButBossesAreNot() {
        MinecraftServer server = Host.server();
        ServerLevel level = server.overworld();
        ServerPlayer holder = Host.player(server, "Hidden", 0, 0);
        Host.learn(holder, Virtue.MODESTY, false, true);
        Host.Monster far = mob(level, 0, 20, 0, 10), near = mob(level, 0, 10, 0, 10);
        far.setTarget(holder);
        near.setTarget(holder);
        // A mob 20 blocks away cannot target the concealed holder, while one at 10 blocks can.
        assertNull(far.getTarget());
        assertSame(holder, near.getTarget());
        WitherBoss boss = new WitherBoss(level);
        boss.setPos(0, 0, 20);
        level.addFreshEntity(boss);
        boss.setTarget(holder);
        // The Wither is not denied at the same 20 blocks.
        assertSame(holder, boss.getTarget());
        // With its follow range raised to 64, the far mob may target the holder.
        far.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(64);
        far.setTarget(holder);
        assertSame(holder, far.getTarget());
        server.stop();
    }
}
