/*
 * Checks the text players see in the action bar after casts, and that the mod's logical attributes
 * are registered. bar builds its own server from a TOML config, places a caster with a monster 5
 * blocks ahead and ticks once. It learns the virtue, presses the given modes in order and stops
 * the server, then returns the action bar lines as plain strings.
 */
package dev.pellavex.tensuraheavenlyvirtues.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fatsanfatih.sympatheticattributes.api.SympatheticAttributesApi;
import dev.pellavex.tensuraheavenlyvirtues.Host;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;

import java.util.Arrays;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Language;

import org.junit.jupiter.api.Test;

class AbilityFeedbackTest {
    /** The action bar after the modes are pressed in turn, with a monster 5 blocks ahead, on a server with this config. */
    static List<String> bar(String toml, Virtue virtue, int... modes) {
        var server = Host.server(toml);
        var player = Host.player(server, "Caster", 0, 0);
        Host.monster(server.overworld(), 0, 5);
        server.tick();
        var instance = Host.learn(player, virtue, false, true);
        for (int mode : modes) Host.press(player, instance, mode);
        // The action bar lines are read from the player object after the server has stopped.
        server.stop();
        return player.actionBar.stream().map(Component::getString).toList();
    }

    @Test
    void j123j124j125LanceBlockedAndFeedbackOff() {
        // The zombie's name comes from the loaded language, so the expected text follows whatever
        // that translation says.
        String zombie = Component.translatable("entity.minecraft.zombie").getString();
        // With lance damage turned off in config, the hit is reported as blocked by the monster,
        // and that line comes before the activation line.
        assertEquals(List.of("Sacred Lance was blocked by " + zombie, "Sacred Lance activated"),
                bar("[skills.chastity.sacredLance]\ndamageEnabled = false\n", Virtue.CHASTITY, 1));
        // Without abilityFeedback a cast shows nothing; failures are still told.
        assertEquals(List.of("No counter reserve is stored."), bar("[general]\nabilityFeedback = false\n", Virtue.PATIENCE, 0, 1));
    }

    @Test
    void j4ElevenLogicalAttributesRegisteredInCommonSetup() {
        // Starting and stopping a server runs common setup, which registers the attributes looked
        // up below.
        Host.server().stop();
        for (var stat : VirtueModifiers.Stat.values()) {
            var attribute = SympatheticAttributesApi.attributes().byId(stat.id()).orElseThrow();
            // Each stat's attribute must be synced to clients, backed by the stat's own backing
            // attribute, and have both a name and a description key in the loaded language; the
            // stat's path labels a failure.
            assertTrue(attribute.syncedToClient() && attribute.backing() == stat.backing.get()
                    && Language.getInstance().has(attribute.nameKey()) && Language.getInstance().has(attribute.descKey()), stat.path);
        }
        // The eleven paths also fix the order of the Stat values.
        assertEquals(List.of("attack_power", "attack_percent", "movement", "attack_speed", "mp_regeneration", "ap_regeneration", "concealment",
                "sense", "sense_range", "analysis", "analysis_range"), Arrays.stream(VirtueModifiers.Stat.values()).map(stat -> stat.path).toList());
    }
}
