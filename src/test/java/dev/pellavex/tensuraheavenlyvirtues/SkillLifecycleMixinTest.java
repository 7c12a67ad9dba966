/*
 * Registers a native test skill, Strike, and checks that virtue effects act while a native skill's
 * press or upkeep runs. Covered are Temperance's balance, reserve and regen, Diligence's
 * cooldowns, eased held slow and refusal to tick, and the cleanup when a virtue is forgotten.
 * Strike is registered once in a static block before any test and learned through strike(). The
 * static victim field is read by Strike's press, so it must be set only around the press that
 * should hit.
 */
package dev.pellavex.tensuraheavenlyvirtues;

import static dev.pellavex.tensuraheavenlyvirtues.Virtue.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.runtime.*;
import dev.pellavex.tensuraheavenlyvirtues.skill.HeavenlyVirtueSkill;
import io.github.manasmods.manascore.skill.api.*;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraft.world.damagesource.*;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.*;
import org.junit.jupiter.api.Test;

class SkillLifecycleMixinTest {
    static final ResourceLocation NATIVE = ResourceLocation.fromNamespaceAndPath("lifecycletest", "strike");
    /**
     * Strike's press hurts this entity only while it is non-null. Tests clear it right after their
     * press so later presses hit nothing.
     */
    static LivingEntity victim;

    /** A native (non-virtue) skill: the press pays 5000 MP and hits the victim; it is held 3 ticks, paying 1000 MP a tick and slowing by half. */
    static class Strike extends ManasSkill {
        Strike() {
            // While the skill is held, speed is multiplied by 0.5. The Diligence test checks how
            // much of this slow actually applies.
            addHeldAttributeModifier(Attributes.MOVEMENT_SPEED, NATIVE, -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }
        @Override public boolean canTick(ManasSkillInstance instance, LivingEntity owner) { return true; }
        @Override public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity owner) { return 3; }
        @Override public void onPressed(ManasSkillInstance instance, LivingEntity owner, int key, int mode) {
            EnergyHelper.isOutOfMagiculeConsuming(owner, 5000, 0);
            if (victim != null) victim.hurt(new DamageSource(DamageTypes.MOB_ATTACK, owner, owner), 5);
        }
        @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity owner, int ticks, int mode) {
            EnergyHelper.isOutOfMagiculeConsuming(owner, 1000, 0);
            return true;
        }
    }

    static {
        // Runs once when the class loads, so every test can learn NATIVE without registering it
        // again.
        Registry.register(SkillAPI.getSkillRegistry(), NATIVE, new Strike());
    }

    static ManasSkillInstance strike(ServerPlayer player) {
        SkillAPI.getSkillsFrom(player).learnSkill(NATIVE);
        return SkillAPI.getSkillsFrom(player).getSkill(NATIVE).orElseThrow();
    }

    @Test
    void j113LifecycleRunsInActionAndUpkeepContexts() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "Balancer", 0, 0);
        Host.energy(player, 10_000, 10_000);
        ManasSkillInstance temperance = Host.learn(player, TEMPERANCE, true, true);
        // Mode 2 turns balance on, as the next assertion shows.
        Host.press(player, temperance, 2);
        VirtueRuntime runtime = VirtueRuntime.get(player);
        assertTrue(runtime.balanced(player));
        victim = Host.monster(server.overworld(), 0, 3);
        ManasSkillInstance strike = strike(player);
        // MP falls from 10,000 to 7500, so only 2500 of the 5000 press cost is taken. Balance
        // ends, and 250 MP goes into the temporary reserve.
        strike.onPressed(player, 0, 0);
        victim = null;
        assertEquals(7500, Host.mp(player));
        assertFalse(runtime.balanced(player));
        assertEquals(250, Host.reserve(player));
        server.tick();
        assertEquals(7100, Host.mp(player));
        // A mastery of -1 clears both the equilibrium flag and its tag and sets MP regen back to
        // 1.0. Mastery 0 brings it back to 1.2.
        temperance.setMastery(-1);
        assertFalse(runtime.state(player).equilibrium || temperance.getOrCreateTag().contains("absolute_equilibrium"));
        assertEquals(1.0, Host.regen(player, true), 1e-9);
        temperance.setMastery(0);
        assertEquals(1.2, Host.regen(player, true), 1e-9);
        ManasSkillInstance legacy = VirtueSkills.get(TEMPERANCE).createDefaultInstance();
        // Once saved and loaded, cooldowns of 45, 0 and 400 read as 3, 0 and 20. A second round
        // trip keeps 3, 0 and 20, so the conversion gives the same result when repeated.
        legacy.setCoolDownList(List.of(45, 0, 400));
        ManasSkillInstance loaded = ManasSkillInstance.fromNBT(legacy.serialize());
        assertEquals(List.of(3, 0, 20), loaded.getCooldownList());
        assertEquals(List.of(3, 0, 20), ManasSkillInstance.fromNBT(loaded.serialize()).getCooldownList());
        server.stop();
    }

    @Test
    void j21j43j114j120j121DiligenceCooldownsHeldSlowAndNoTicking() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "Diligent", 0, 0);
        ManasSkillInstance diligence = Host.learn(player, DILIGENCE, true, true);
        ManasSkillInstance humility = Host.learn(player, HUMILITY, false, false);
        Host.monster(server.overworld(), 0, 5);
        Host.press(player, humility, 0);
        Host.press(player, diligence, 1);
        assertEquals(List.of(18, 40), List.of(humility.getCoolDown(0), diligence.getCoolDown(1)));
        double speed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // Strike's held slow would halve speed, but with Diligence only half of it applies: 1 -
        // 0.5 × 0.5 = 0.75 of the speed.
        strike(player).onPressed(player, 0, 0);
        assertEquals(speed * 0.75, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        HeavenlyVirtueSkill skill = VirtueSkills.get(DILIGENCE);
        // Adding Diligence as a ticking skill is refused, so only Strike stays in the held list.
        TickingSkill.addTickingSkill(player, skill, 0, 0);
        assertEquals(List.of(SkillAPI.getSkillRegistry().get(NATIVE)), TickingSkill.getHeldSkills(player));
        assertFalse(skill.canTick(diligence, player) || skill.getMaxHeldTime(diligence, player) != 0);
        // After three ticks, Strike's maximum held time, the held list is empty and its slow is
        // gone.
        server.tick(3);
        assertEquals(List.of(), TickingSkill.getHeldSkills(player));
        assertEquals(speed, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        server.stop();
    }

    @Test
    void j118ForgettingAVirtueClearsItsRuntimeState() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "Forgetter", 0, 0);
        ManasSkillInstance temperance = Host.learn(player, TEMPERANCE, false, true);
        Host.learn(player, KINDNESS, false, false);
        Host.press(player, temperance, 0);
        VirtueRuntime runtime = VirtueRuntime.get(player);
        assertTrue(runtime.hasEffect(player, Feature.MEASURED_FLOW));
        // Forgetting Temperance removes Measured Flow, resets regen to 1.0 and leaves no runtime
        // jobs, even though Kindness is still learned.
        SkillAPI.getSkillsFrom(player).forgetSkill(TEMPERANCE.id(), null);
        assertFalse(runtime.hasEffect(player, Feature.MEASURED_FLOW));
        assertEquals(1.0, Host.regen(player, true), 1e-9);
        assertEquals(0, runtime.jobCount());
        server.stop();
    }
}
