/*
 * Tests VirtueRuntime's bookkeeping for skill holders: scheduled jobs and their per-tick budget,
 * state rebuilt on dimension change, logout, relog and entity load, cleanup a tick after death,
 * the 20-tick pulse and its mastery credit, stacking regen modifiers, per-skill mastery pacing,
 * and caps on targets and unloaded chunks. The grants helper reads which attribute grants the
 * runtime has attached to an entity. Counts and flags are read straight off VirtueRuntime after
 * server ticks.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import static dev.pellavex.tensuraheavenlyvirtues.Host.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fatsanfatih.sympatheticattributes.api.SympatheticAttributesApi;
import dev.fatsanfatih.sympatheticattributes.api.attribute.ModifierOpType;
import dev.fatsanfatih.sympatheticattributes.api.source.DeathBehavior;
import dev.pellavex.tensuraheavenlyvirtues.Host;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.config.Feature;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class RuntimeEventsTest {
    /**
     * Keeps only the path of each grant's source id, dropping the namespace, so
     * "tensuraheavenlyvirtues:runtime/combat/movement" is listed as "runtime/combat/movement".
     */
    private static List<String> grants(LivingEntity owner) {
        return StreamSupport.stream(SympatheticAttributesApi.grants().getGrants(owner).spliterator(), false).map(grant -> grant.sourceId().getPath()).toList();
    }

    @Test
    void j69j70JobsRunOnOverworldTimeWithinTheBudgetAndStopClearsThem() {
        MinecraftServer server = Host.server("[general]\njobsPerTick = 16\n");
        VirtueRuntime runtime = VirtueRuntime.get(server);
        List<Host.Monster> holders = new ArrayList<>();
        for (int i = 0; i < 17; i++) {
            // The holders are spaced 3 blocks apart and set to 10 health, so a pulse heal shows as
            // health above 10.
            Host.Monster holder = Host.monster(server.overworld(), i * 3, 40);
            holder.setHealth(10);
            Host.learn(holder, Virtue.JOY, false, true);
            holders.add(holder);
        }
        Host.learn(holders.get(0), Virtue.CHARITY, false, true);
        // Adding Charity to holder 0 leaves the count at 17, one job per holder rather than per
        // skill.
        assertEquals(17, runtime.jobCount());
        server.tick(19);
        // The runtime's clock follows the overworld's game time.
        assertEquals(server.overworld().getGameTime(), runtime.now());
        assertEquals(0, holders.stream().filter(holder -> holder.getHealth() > 10).count());
        server.tick();
        // On the 20th tick the budget of 16 jobs lets only 16 of the 17 holders pulse, and the
        // remaining one runs on the next tick.
        assertEquals(16, holders.stream().filter(holder -> holder.getHealth() > 10).count());
        server.tick();
        assertEquals(17, holders.stream().filter(holder -> holder.getHealth() > 10).count());
        // Stopping the server empties every state and job and removes the grants that the runtime
        // attached.
        server.stop();
        assertEquals(0, runtime.stateCount());
        assertEquals(0, runtime.jobCount());
        assertTrue(grants(holders.get(0)).isEmpty());
    }

    @Test
    void j71j72j73RelogAndDimensionChangeRebuildTheHoldersState() {
        MinecraftServer server = Host.server();
        VirtueRuntime runtime = VirtueRuntime.get(server);
        ServerPlayer holder = Host.player(server, "Holder", 0, 0);
        Host.learn(holder, Virtue.KINDNESS, false, true);
        ManasSkillInstance humility = Host.learn(holder, Virtue.HUMILITY, true, true);
        // Mode 3 of Humility turns on the holder's mercy flag that is checked below.
        Host.press(holder, humility, 3);
        Host.Monster ally = Host.ally(holder, 4, 0);
        server.tick(20);
        assertTrue(runtime.hasEffect(ally, Feature.BENEVOLENT_WILL) && runtime.hasResonance(ally) && runtime.find(holder).mercy);
        // Changing dimension drops the ally's state and resonance and clears mercy along with its
        // saved mercy_enabled tag, while the holder keeps its own resonance.
        holder.teleportTo(server.getLevel(Level.NETHER), 0, 0, 0, 0, 0);
        assertNull(runtime.find(ally));
        assertFalse(runtime.hasResonance(ally) || runtime.find(holder).mercy);
        assertTrue(runtime.hasResonance(holder) && !humility.getOrCreateTag().contains("mercy_enabled"));
        server.logout(holder);
        assertNull(runtime.find(holder));
        assertEquals(0, runtime.stateCount());
        // Logging back in rebuilds the holder's state with one job and resonance restored.
        ServerPlayer back = server.login("Holder");
        assertNotNull(runtime.find(back));
        assertEquals(1, runtime.jobCount());
        assertTrue(runtime.hasResonance(back));

        // A monster is built off-world with toggled Humility and Modesty saved with mercy_enabled
        // and with a permanent movement grant. Adding it to the world then strips the tag and the
        // stale grant and attaches a concealment grant.
        Host.Monster loaded = new Host.Monster(server.overworld());
        for (Virtue virtue : new Virtue[]{Virtue.HUMILITY, Virtue.MODESTY}) {
            ManasSkillInstance saved = SkillAPI.getSkillRegistry().get(virtue.id()).createDefaultInstance();
            saved.setToggled(true);
            saved.getOrCreateTag().putBoolean("mercy_enabled", true);
            SkillAPI.getSkillsFrom(loaded).load(saved);
        }
        SympatheticAttributesApi.grants().grantPermanent(loaded, ResourceLocation.parse("tensuraheavenlyvirtues:runtime/combat/movement"),
                ResourceLocation.parse("tensuraheavenlyvirtues:movement"), 0.5, ModifierOpType.ADD_MULTIPLIED_TOTAL, DeathBehavior.REMOVE_ON_DEATH);
        server.overworld().addFreshEntity(loaded);
        assertFalse(SkillAccess.instance(loaded, Virtue.HUMILITY).getOrCreateTag().contains("mercy_enabled"));
        assertFalse(grants(loaded).contains("runtime/combat/movement"));
        assertTrue(grants(loaded).contains("runtime/presence/concealment"));
        server.stop();
    }

    @Test
    void j72DeathCleansUpATickLaterUnlessTheDeathWasCancelled() {
        MinecraftServer server = Host.server();
        VirtueRuntime runtime = VirtueRuntime.get(server);
        Host.Monster holder = Host.monster(server.overworld(), 0, 0);
        Host.learn(holder, Virtue.PATIENCE, false, true);
        Host.Monster killer = Host.monster(server.overworld(), 0, 2);
        killer.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(100);
        // 100 attack damage kills the holder, but its state is still found during the same tick
        // and is removed only on the next.
        killer.doHurtTarget(holder);
        assertNotNull(runtime.find(holder));
        server.tick();
        assertNull(runtime.find(holder));
        ServerPlayer joyful = Host.player(server, "Joyful", 0, 0);
        Host.learn(joyful, Virtue.JOY, true, true);
        // The same lethal hit on the Joy holder does not leave it cleaned up: two ticks later its
        // state still holds Miracle of Existence.
        killer.doHurtTarget(joyful);
        server.tick(2);
        assertTrue(runtime.hasEffect(joyful, Feature.MIRACLE_OF_EXISTENCE));
        server.stop();
    }

    @Test
    void j81j84PulseHealsEvery20TicksAndCreditsMasteryOnlyInCombat() {
        MinecraftServer server = Host.server();
        ServerPlayer holder = Host.player(server, "Holder", 0, 0);
        ManasSkillInstance joy = Host.learn(holder, Virtue.JOY, false, true);
        ManasSkillInstance temperance = Host.learn(holder, Virtue.TEMPERANCE, false, true);
        holder.setHealth(10);
        // 50,000 magicules are set, presumably to cover any upkeep of the pulse.
        TensuraStorages.getExistenceFrom(holder).setMagicule(50_000);
        server.tick(19);
        assertEquals(10.0F, holder.getHealth());
        server.tick();
        // No heal lands in the first 19 ticks, and the 20th tick heals 0.1 but credits no mastery,
        // because there has been no combat.
        assertEquals(10.1F, holder.getHealth(), 1e-5);
        assertEquals(0, joy.getMastery() + temperance.getMastery());
        // A single monster hit starts combat, so the next pulse credits one mastery to each skill.
        Host.monster(server.overworld(), 0, 2).doHurtTarget(holder);
        server.tick(20);
        assertEquals(1, joy.getMastery());
        assertEquals(1, temperance.getMastery());
        server.tick(200);
        double earned = joy.getMastery();
        server.tick(40);
        // By this point, 220 ticks after the hit, combat has lapsed, so 40 more ticks add no
        // mastery.
        assertEquals(earned, joy.getMastery());
        joy.setToggled(false);
        float health = holder.getHealth();
        server.tick(40);
        // With Joy toggled off, two pulses heal nothing, even though Temperance stays on.
        assertEquals(health, holder.getHealth());
        server.stop();
    }

    @Test
    void j82ModifiersAddUpAndFollowTheToggle() {
        MinecraftServer server = Host.server();
        ServerPlayer holder = Host.player(server, "Holder", 0, 0);
        ManasSkillInstance charity = Host.learn(holder, Virtue.CHARITY, false, true);
        Host.learn(holder, Virtue.TEMPERANCE, false, true);
        Host.learn(holder, Virtue.JOY, false, true);
        assertEquals(1.5, regen(holder, true), 1e-9);
        assertEquals(1.35, regen(holder, false), 1e-9);
        charity.setToggled(false);
        // With Charity off, the true reading drops to the false reading's 1.35, so the 0.15 gap
        // follows Charity's toggle.
        assertEquals(1.35, regen(holder, true), 1e-9);
        server.stop();
    }

    @Test
    void j84PassiveMasteryIsPacedPerSkill() {
        MinecraftServer server = Host.server();
        ServerPlayer holder = Host.player(server, "Holder", 0, 0);
        ManasSkillInstance chastity = Host.learn(holder, Virtue.CHASTITY, false, true);
        ManasSkillInstance temperance = Host.learn(holder, Virtue.TEMPERANCE, false, true);
        Host.Monster leech = Host.monster(server.overworld(), 0, 2);
        drain(holder, leech, true);
        drain(holder, leech, false);
        // Each skill is credited once from these two drains.
        assertEquals(1, chastity.getMastery());
        assertEquals(1, temperance.getMastery());
        server.tick(19);
        drain(holder, leech, true);
        // A drain 19 ticks later is still within Chastity's pacing window and earns nothing, while
        // the drain at 20 ticks does.
        assertEquals(1, chastity.getMastery());
        server.tick();
        drain(holder, leech, true);
        assertEquals(2, chastity.getMastery());
        server.stop();
    }

    @Test
    void j85LimitsCapAreaTargetsEffectTargetsAndUnloadedChunks() {
        // An area cap of 2 and an effect cap of 1 are set against three allies at 5 health each.
        MinecraftServer server = Host.server("[general]\nareaTargetLimit = 2\neffectTargetLimit = 1\n");
        VirtueRuntime runtime = VirtueRuntime.get(server);
        ServerPlayer joyful = Host.player(server, "Joyful", 300, 0);
        Host.learn(joyful, Virtue.JOY, true, true);
        Host.learn(joyful, Virtue.KINDNESS, false, true);
        List<Host.Monster> allies = new ArrayList<>();
        for (int i = 0; i < 3; i++) allies.add(Host.ally(joyful, 2 + i, 0));
        allies.forEach(ally -> ally.setHealth(5));
        server.tick(20);
        // The pulse gives Benevolent Will to only one of the three allies, because of the effect
        // cap.
        assertEquals(1, allies.stream().filter(ally -> runtime.hasEffect(ally, Feature.BENEVOLENT_WILL)).count());
        Host.Monster killer = Host.monster(server.overworld(), 300, 3);
        killer.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(100);
        killer.doHurtTarget(joyful);
        // The lethal hit on the Joy holder heals only two allies, because of the area cap.
        assertEquals(2, allies.stream().filter(ally -> ally.getHealth() >= 9).count());

        ServerPlayer masker = Host.player(server, "Masker", 600, 10);
        ManasSkillInstance modesty = Host.learn(masker, Virtue.MODESTY, false, true);
        Host.Monster target = Host.monster(server.overworld(), 600, 22);
        masker.lookAt(target.getEyePosition());
        // The target at z 22 lies in chunk (600 >> 4, 22 >> 4), that is (37, 1), and marking it
        // unloaded makes the press do nothing.
        server.overworld().setChunkLoaded(600 >> 4, 1, false);
        Host.press(masker, modesty, 1);
        assertEquals(20.0F, target.getHealth());
        // The failed press charges no MP and leaves the target at 20 health.
        assertEquals(100_000, Host.mp(masker));
        server.overworld().setChunkLoaded(600 >> 4, 1, true);
        Host.press(masker, modesty, 1);
        assertTrue(target.isDeadOrDying());
        server.stop();
    }
}
