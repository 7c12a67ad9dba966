/*
 * Checks the nine virtue skills against a test Host. Apart from the first test, which only reads
 * the skill registry, each test starts a MinecraftServer through Host.server and stops it at its
 * end; most pass a TOML-style config string that overrides skill or mode values. Host also
 * supplies players, learned instances, casts and key presses. The assertions compare
 * HeavenlyVirtueSkill answers with the ManasSkillInstance state those calls change.
 */
package dev.pellavex.tensuraheavenlyvirtues.skill;

import static dev.pellavex.tensuraheavenlyvirtues.Virtue.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pellavex.tensuraheavenlyvirtues.*;
import dev.pellavex.tensuraheavenlyvirtues.runtime.VirtueRuntime;
import io.github.manasmods.manascore.skill.api.*;
import io.github.manasmods.tensura.ability.skill.Skill;
import java.util.*;
import java.util.stream.*;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class HeavenlyVirtueSkillTest {
    @Test
    void j3NineUniqueSkillsWithModesInSlotOrder() {
        assertNotNull(Host.GAME);
        // Builds one "path:mode,mode" entry per Virtue in enum order, joined by spaces, so the
        // expected string fixes both the Virtue order and each skill's mode slots.
        String modes = Arrays.stream(Virtue.values()).map(v -> {
            HeavenlyVirtueSkill skill = VirtueSkills.get(v);
            assertSame(skill, SkillAPI.getSkillRegistry().get(v.id()));
            assertEquals(Skill.SkillType.UNIQUE, skill.getType());
            return v.path() + ":" + IntStream.range(0, skill.getModes(null)).mapToObj(i -> skill.getModeId(null, i)).collect(Collectors.joining(","));
        }).collect(Collectors.joining(" "));
        // Humility has four modes and joy two; the other seven have three each.
        assertEquals("humility:egoSuppression,equilibriumField,finalEquality,mercy kindness:soulBond,mercifulAccord,collectiveMiracle"
                + " patience:stillness,retribution,endOfFury diligence:unrelentingStride,perfectExecution,thousandfoldEndeavor"
                + " charity:giftOfAbundance,sanctuaryCovenant,divineDistribution temperance:measuredFlow,abstinenceBarrier,absoluteEquilibrium"
                + " chastity:purification,sacredLance,immaculateDomain joy:dawnsEmbrace,lightOfCelebration"
                + " modesty:veilOfHumbleness,shatteredMask,namelessExistence", modes);
    }

    @Test
    void j8j9j10TooltipIconAndModeNames() {
        // Sets ego suppression's normal MP cost and disables equalStanding, an entry the tooltip
        // lists but which is not one of humility's modes.
        MinecraftServer server = Host.server("[skills.humility.egoSuppression.normal]\nmpCost = 4321.5\n[skills.humility.equalStanding]\nenabled = false\n");
        HeavenlyVirtueSkill skill = VirtueSkills.get(HUMILITY);
        String tooltip = skill.getSkillDescription().getString();
        // Sections follow the description after blank lines; the disabled entry shows its name
        // only, and the overridden cost prints with two decimals (4321.50) beside the default
        // mastered cost of 5000.
        assertTrue(tooltip.startsWith(Component.translatable("tensuraheavenlyvirtues.skill.humility.description").getString() + "\n\nEqual Standing (Disabled)\n\nUnshaken Identity\nCopy Resistance (%): 50 (mastered: 85)\n\nEgo Suppression\nMP Cost: 4321.50 (mastered: 5000)\n"), tooltip);
        assertTrue(tooltip.contains("\n\nMercy (Mastery required)\nMP Cost: 0 (mastered: 0)\n"));
        assertEquals("tensuraheavenlyvirtues:textures/skill/humility.png", skill.getSkillIcon().toString());
        // Index 4 lies past the last mode (3) and yields the id "invalid"; a negative index yields
        // the invalid-target message as the mode name.
        assertEquals(List.of("mercy", "invalid", "Mercy", Component.translatable("tensuraheavenlyvirtues.message.invalid_target").getString()),
                List.of(skill.getModeId(null, 3), skill.getModeId(null, 4), skill.getModeName(null, 3).getString(), skill.getModeName(null, -1).getString()));
        server.stop();
    }

    @Test
    void j11j12ScrollSkipsModesThatCannotBeSlotted() {
        MinecraftServer server = Host.server("[skills.humility.equilibriumField]\nenabled = false\n");
        ServerPlayer player = Host.player(server, "Scroller", 0, 0);
        ManasSkillInstance humility = Host.learn(player, HUMILITY, false, false);
        HeavenlyVirtueSkill skill = VirtueSkills.get(HUMILITY);
        assertFalse(humility.scrollMode(player, false));
        humility.setMastery(200);
        List<Integer> seen = new ArrayList<>();
        // Going forward from mode 0, the disabled mode 1 is skipped, so the steps are 2, 3, then a
        // wrap to 0; the backward scroll that follows wraps from 0 to 3.
        for (int i = 0; i < 3; i++) if (humility.scrollMode(player, false)) seen.add(humility.getMode());
        assertTrue(humility.scrollMode(player, true));
        seen.add(humility.getMode());
        assertEquals(List.of(2, 3, 0, 3), seen);
        assertEquals(0, skill.nextMode(player, humility, 7, false));
        humility.setCoolDownList(List.of(5, -3));
        assertFalse(skill.canBeSlotted(humility, player, 1));
        // Afterwards the list has one entry per mode: 5 is kept, -3 is turned into 0, and the two
        // missing entries are filled with 0.
        assertEquals(List.of(5, 0, 0, 0), humility.getCooldownList());
        humility.setMastery(-1);
        assertEquals(-1, skill.nextMode(player, humility, 3, false));
        server.stop();
    }

    @Test
    void j14j15MasteryAcquisitionAndActivationCosts() {
        MinecraftServer server = Host.server("[skills.joy]\nmaxMastery = 0\nacquiringMagiculeCost = 0\n[skills.kindness]\nmaxMastery = 5\n"
                + "[skills.humility.egoSuppression.normal]\nmpCost = 4321.5\napCost = 7\n");
        // A max mastery of 0 falls back to 200 (joy), the same default humility keeps, while 5 is
        // taken as given (kindness).
        assertEquals(List.of(200, 5, 200), Stream.of(JOY, KINDNESS, HUMILITY).map(v -> VirtueSkills.get(v).getCachedMaxMastery()).toList());
        // An acquiring cost of 0 is kept, unlike a max mastery of 0; kindness has no override and
        // costs 20000.
        assertEquals(List.of(0.0, 20000.0), Stream.of(JOY, KINDNESS).map(v -> VirtueSkills.get(v).getCachedAcquiringMpCost()).toList());
        ServerPlayer player = Host.player(server, "Payer", 0, 0);
        ManasSkillInstance humility = Host.learn(player, HUMILITY, false, false);
        HeavenlyVirtueSkill skill = VirtueSkills.get(HUMILITY);
        // Mode 0 at normal mastery uses the configured 4321.5 MP and 7 AP; mode 9 does not exist
        // and costs 0.
        assertEquals(List.of(4321.5, 7.0, 0.0), List.of(skill.getMagiculeCost(player, humility, 0), skill.getAuraCost(player, humility, 0), skill.getMagiculeCost(player, humility, 9)));
        humility.setMastery(200);
        // At mastery 200 the mastered costs apply, 5000 MP and 0 AP, which the config left
        // unchanged.
        assertEquals(List.of(5000.0, 0.0), List.of(skill.getMagiculeCost(player, humility, 0), skill.getAuraCost(player, humility, 0)));
        server.stop();
    }

    @Test
    void j16j17KeyPressCastsOnlyWhenActivationPasses() {
        MinecraftServer server = Host.server();
        ServerPlayer player = Host.player(server, "Caster", 0, 0);
        ManasSkillInstance temperance = Host.learn(player, TEMPERANCE, false, false);
        HeavenlyVirtueSkill skill = VirtueSkills.get(TEMPERANCE);
        Host.cast(player, temperance, 0, 6000, 45);
        // After the cast only mode 1 passes; mode 2 passes later, once mastery is 200.
        assertEquals(List.of(false, true, false), IntStream.range(0, 3).mapToObj(m -> skill.canActivateSkill(temperance, player, m)).toList());
        assertFalse(skill.canIgnoreCoolDown(temperance, player, 2));
        temperance.setMastery(200);
        // The press at mastery 200 sets absolute equilibrium in both the skill's tag and the
        // player's VirtueRuntime state.
        Host.press(player, temperance, 2);
        assertTrue(temperance.getOrCreateTag().getBoolean("absolute_equilibrium") && VirtueRuntime.get(player).state(player).equilibrium);
        // Mode 2 stays castable and may ignore the cooldown of 20 just set on it, while mode 0 may
        // not ignore its own.
        temperance.setCoolDown(20, 2);
        assertTrue(skill.canActivateSkill(temperance, player, 2) && skill.canIgnoreCoolDown(temperance, player, 2));
        assertFalse(skill.canIgnoreCoolDown(temperance, player, 0));
        server.stop();
    }

    @Test
    void j18j19j20ToggleLearnAndMasteryRefreshPassives() {
        MinecraftServer server = Host.server("[skills.temperance]\nmaxMastery = 1\n");
        ServerPlayer player = Host.player(server, "Toggler", 0, 0);
        ManasSkillInstance temperance = VirtueSkills.get(TEMPERANCE).createDefaultInstance();
        // The instance is toggled on with a one-entry cooldown list before learning; learning
        // stamps cooldown version 1 and pads the list to the three modes, keeping the 9.
        temperance.setCoolDownList(List.of(9));
        temperance.setToggled(true);
        SkillAPI.getSkillsFrom(player).learnSkill(temperance);
        assertEquals(1, temperance.getOrCreateTag().getInt("heavenly_virtues_cooldown_version"));
        assertEquals(List.of(9, 0, 0), temperance.getCooldownList());
        // Host.regen readings: 1.2 when toggled on, 1.0 when toggled off, 1.2 when toggled back
        // on, and 1.4 after the mastery point, each taken right after its change.
        double[] regen = {Host.regen(player, true), 0, 0, 0};
        temperance.setToggled(false);
        regen[1] = Host.regen(player, true);
        temperance.setToggled(true);
        regen[2] = Host.regen(player, true);
        temperance.addMasteryPoint(player);
        regen[3] = Host.regen(player, true);
        assertArrayEquals(new double[]{1.2, 1.0, 1.2, 1.4}, regen, 1e-9);
        server.stop();
    }
}
