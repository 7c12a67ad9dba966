/*
 * Checks how the mod's switches shape the skill pools offered at reincarnation and by the Great
 * Sage addon. It also checks how a virtue disabled after being learned is refused to newcomers and
 * does nothing for its owner, yet stays in their skill list. The first test starts with the second
 * pool off, Kindness's first and Great Sage pools off, and Joy disabled. The second test restarts
 * one world with Humility disabled.
 */
package dev.pellavex.tensuraheavenlyvirtues;

import static dev.pellavex.tensuraheavenlyvirtues.Virtue.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.dedek.greatsage.ReincarnationPool;
import dev.dedek.greatsage.server.AnalysisManager;
import dev.pellavex.tensuraheavenlyvirtues.compat.GreatSageCompat;
import dev.pellavex.tensuraheavenlyvirtues.skill.HeavenlyVirtueSkill;
import io.github.manasmods.manascore.skill.api.*;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.unique.PrideSkill;
import io.github.manasmods.tensura.menu.ReincarnationMenu;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Files;
import java.util.*;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class SkillPoolsTest {
    /**
     * Compares skills by registry path only, so lists read as plain names.
     */
    static List<String> names(List<ManasSkill> skills) {
        return skills.stream().map(skill -> skill.getRegistryName().getPath()).toList();
    }

    @Test
    void j106j107ReincarnationAndGreatSagePoolsFollowSwitches() {
        MinecraftServer server = Host.server("[general]\nsecondPool = false\n[skills.kindness]\nfirstPool = false\ngreatSagePool = false\n[skills.joy]\nenabled = false\n");
        List<String> first = List.of("pride", "humility", "patience", "diligence", "charity", "temperance", "chastity", "modesty");
        // Pride plus seven virtues; Kindness is left out because its firstPool is off, and Joy
        // because it is disabled.
        assertEquals(first, names(ReincarnationMenu.getSkillPool()));
        // With secondPool off, no virtue enters the second pool and only Pride is left.
        assertEquals(List.of("pride"), names(ReincarnationMenu.getSecondSkillPool()));
        ManasSkill pride = SkillAPI.getSkillRegistry().get(PrideSkill.ID);
        // Disabled Joy and the repeated Modesty are dropped. The entries kept stay in their input
        // order, then the enabled virtues still missing are appended, and the result cannot be
        // modified.
        List<ManasSkill> pool = SkillPools.include(List.of(VirtueSkills.get(JOY), VirtueSkills.get(MODESTY), pride, VirtueSkills.get(MODESTY)), Config.Pool.FIRST);
        assertEquals(List.of("modesty", "pride", "humility", "patience", "diligence", "charity", "temperance", "chastity"), names(pool));
        assertThrows(UnsupportedOperationException.class, () -> pool.add(pride));
        // The Great Sage addons are the same seven virtues after Pride, as ids in the mod's
        // namespace.
        assertEquals(first.subList(1, 8).stream().map(path -> "tensuraheavenlyvirtues:" + path).toList(),
                ReincarnationPool.addons().stream().map(ReincarnationPool.Gift::unique).toList());
        List<ReincarnationPool.Gift> gifts = List.of(new ReincarnationPool.Gift("other:gift"), new ReincarnationPool.Gift(" tensuraheavenlyvirtues:modesty "));
        // Only the Kindness gift is removed. A gift from another namespace and a Modesty id padded
        // with spaces pass through unchanged.
        assertEquals(gifts, GreatSageCompat.filterPool(List.of(gifts.get(0), new ReincarnationPool.Gift("tensuraheavenlyvirtues:kindness"), gifts.get(1))));
        server.stop();
    }

    @Test
    void j13j108j109j110j111DisabledVirtueIsRefusedButStaysOwned() throws Exception {
        MinecraftServer server = Host.server();
        ServerPlayer sage = Host.player(server, "Sage", 0, 0);
        Host.learn(sage, HUMILITY, false, true);
        AnalysisManager.start(sage, "tensuraheavenlyvirtues:humility");
        AnalysisManager.start(sage, "tensuraheavenlyvirtues:kindness");
        server.stop();
        // The config is rewritten while the server is stopped, so it is read again on the next
        // start.
        Files.writeString(server.getWorldFolder().resolve("serverconfig/tensuraheavenlyvirtues-server.toml"), "[skills.humility]\nenabled = false\n");
        server.start();
        ServerPlayer again = Host.player(server, "Sage", 0, 0);
        ManasSkillInstance humility = SkillAPI.getSkillsFrom(again).getSkill(HUMILITY.id()).orElseThrow();
        // After the restart, the Humility analysis started earlier is gone and only Kindness
        // remains.
        assertEquals(Set.of("tensuraheavenlyvirtues:kindness"), AnalysisManager.analysedSkills(again));
        // An id with a leading space is still recognised as Humility and refused: the count stays
        // 1 and the player is told it is disabled.
        AnalysisManager.start(again, " tensuraheavenlyvirtues:humility");
        assertEquals(1, AnalysisManager.analysedSkills(again).size());
        assertEquals(List.of("This skill is disabled."), again.chat.stream().map(c -> c.getString()).toList());
        ServerPlayer newcomer = Host.player(server, "Newcomer", 0, 0);
        // Newcomers cannot get Humility through either learning path, while Kindness, still
        // enabled, can be learned.
        assertFalse(SkillHelper.learnSkill(newcomer, VirtueSkills.get(HUMILITY).createDefaultInstance(), 0, null));
        assertFalse(SkillAPI.getSkillsFrom(newcomer).learnSkill(HUMILITY.id()));
        assertTrue(SkillAPI.getSkillsFrom(newcomer).learnSkill(KINDNESS.id()));
        Host.press(again, humility, 1);
        humility.setToggled(false);
        // Pressing the disabled skill costs no MP and sets no cooldown. Trying to untoggle it
        // leaves it toggled, and scrolling modes and equipping both fail.
        assertEquals(List.of(100_000.0, 0, true, false, false), List.of(Host.mp(again), humility.getCoolDown(1), humility.isToggled(),
                humility.scrollMode(again, false), TensuraStorages.getAbilityFrom(again).equip(0, humility, 0)));
        HeavenlyVirtueSkill skill = VirtueSkills.get(HUMILITY);
        assertFalse(skill.canLearnSkill(humility, again) || skill.canInteractSkill(humility, again) || skill.canBeToggled(humility, again));
        // The owner keeps the very same instance.
        assertSame(humility, SkillAPI.getSkillsFrom(again).getSkill(HUMILITY.id()).orElseThrow());
        server.stop();
    }
}
