/*
 * Starts servers through Host with a partly written server TOML and checks how Config reads it:
 * defaults hold before any server starts, starting a server fills the file out with every section,
 * and values and part switches follow what was written. It also checks how seconds become ticks.
 * Each test owns its server and stops it at the end.
 */
package dev.pellavex.tensuraheavenlyvirtues;

import static dev.pellavex.tensuraheavenlyvirtues.config.Feature.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pellavex.tensuraheavenlyvirtues.config.CosmeticConfig;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class ConfigTest {
    @Test
    void j100j102ServerConfigFileIsReadAtStart() throws Exception {
        assertNotNull(Host.GAME);
        String defaults = VirtueSkills.get(Virtue.JOY).getSkillDescription().getString();
        // Before a server has started, Joy reads as disabled, yet its description already shows
        // the default cost of 8000.
        assertFalse(Config.enabled(Virtue.JOY));
        assertTrue(defaults.contains("Dawn's Embrace\nMP Cost: 8000 (mastered: 8000)"), defaults);
        MinecraftServer server = Host.server("[skills.joy.dawnsEmbrace.normal]\nmpCost = 123\n[skills.joy.dawnsEmbrace.appearance]\nprimaryColor = \"#123456\"\n"
                + "[friendships]\nmaximumFriends = 3\n[skills.joy]\nmaxMastery = 7\n");
        String file = Files.readString(server.getWorldFolder().resolve("serverconfig/tensuraheavenlyvirtues-server.toml"));
        for (String section : List.of("[general]", "[friendships]", "[reserves]", "[skills.modesty]", "[skills.modesty.namelessExistence.mastered]",
                "[skills.charity.divineDistribution]", "deathProtectionEnabled = true", "[skills.joy.miracleOfExistence.appearance]")) {
            assertTrue(file.contains(section), section);
        }
        // 1348 is every value the server spec declares, so adding or removing any config entry
        // changes this count.
        assertEquals(1348, Config.SPEC.values().size());
        assertTrue(Config.SPEC.values().stream().allMatch(v -> v.needsWorldRestart()));
        // The "#123456" color string comes back as the int 0x123456, and mpCost comes back as the
        // double 123.0. The friend limit and max mastery are integers.
        assertEquals(List.of(123.0, 3, 7, 0x123456), List.of(Config.value(DAWNS_EMBRACE, "mpCost", false), Config.MAX_FRIENDS.get(),
                VirtueSkills.get(Virtue.JOY).getCachedMaxMastery(), CosmeticConfig.color(DAWNS_EMBRACE, false)));
        assertTrue(Config.enabled(Virtue.JOY));
        server.stop();
    }

    @Test
    void j101FeatureValuesFollowFeatureAndPartSwitches() {
        MinecraftServer server = Host.server("[skills.humility.egoSuppression]\nbuffDurationEnabled = false\n[skills.humility.mercy]\nenabled = false\n");
        // With buffDurationEnabled off, its percent reads 0 while damageReductionPercent keeps its
        // default 50. Because Mercy is disabled, even an undefined key reads 0 instead of
        // throwing.
        assertEquals(List.of(0.0, 50.0, 0.0), List.of(Config.value(EGO_SUPPRESSION, "buffDurationReductionPercent", true),
                Config.value(EGO_SUPPRESSION, "damageReductionPercent", true), Config.value(MERCY, "undefined", false)));
        assertEquals(List.of(false, true, false), List.of(Config.part(EGO_SUPPRESSION, "buffDuration"), Config.part(EGO_SUPPRESSION, "undefined"),
                Config.part(MERCY, "undefined")));
        // An undefined key on an enabled feature is an error, unlike the disabled Mercy case
        // above.
        assertThrows(IllegalArgumentException.class, () -> Config.value(EGO_SUPPRESSION, "undefined", false));
        // 0.05 s gives 1 tick, 1.01 s gives 21 ticks (20.2 becomes 21, not 20), and -3 s gives 0.
        assertEquals(List.of(1, 21, 0), List.of(Config.ticks(0.05), Config.ticks(1.01), Config.ticks(-3)));
        server.stop();
    }
}
