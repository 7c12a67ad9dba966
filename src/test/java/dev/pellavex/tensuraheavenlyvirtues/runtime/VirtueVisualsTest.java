package dev.pellavex.tensuraheavenlyvirtues.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;
import dev.pellavex.tensuraheavenlyvirtues.network.VisualPayload;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class VirtueVisualsTest {
    /** The visual payloads the player was sent since the last call, as "feature style r<revision>" plus flags. */
    static List<String> seen(ServerPlayer player) {
        List<String> seen = player.connection.sent.stream().filter(p -> p instanceof VisualPayload).map(p -> (VisualPayload) p)
                .map(p -> p.feature() + " " + p.style() + " r" + p.revision() + (p.removed() ? " removed" : "") + (p.sound() ? " sound" : "")).toList();
        player.connection.sent.clear();
        return seen;
    }

    @Test
    void j92j96CastPulseReachesNearbyPlayerNotFarOne() {
        var server = Host.server();
        ServerPlayer caster = Host.player(server, "Caster", 0, 0), near = Host.player(server, "Near", 3, 10), far = Host.player(server, "Far", 500, 500);
        server.tick(2);
        Host.press(caster, Host.learn(caster, Virtue.JOY, false, true), 0);
        var wave = (VisualPayload) near.connection.sent.getLast();
        // Radius is the feature range; the pulse lasts pulseSeconds 0.65 = 13 ticks.
        assertTrue(wave.geometry() && wave.radius() == 16 && wave.expiry() - wave.start() == 13 && wave.serverTick() == wave.start());
        assertEquals(List.of("DAWNS_EMBRACE AURA r1 sound", "DAWNS_EMBRACE WAVE r1 sound"), seen(near));
        assertEquals(seen(caster), List.of("DAWNS_EMBRACE AURA r1 sound", "DAWNS_EMBRACE WAVE r1 sound"));
        assertEquals(List.of(), seen(far));
        var bad = new RegistryFriendlyByteBuf().writeLong(1).writeLong(1).writeBoolean(false)
                .writeResourceLocation(ResourceLocation.parse("overworld")).writeVarInt(99);
        assertThrows(IllegalArgumentException.class, () -> VisualPayload.CODEC.decode(bad));
        server.stop();

        server = Host.server("[general]\nvisuals = false\nsounds = false\n");
        caster = Host.player(server, "Caster", 0, 0);
        near = Host.player(server, "Near", 3, 10);
        server.tick(2);
        Host.press(caster, Host.learn(caster, Virtue.JOY, false, true), 0);
        assertEquals(List.of(), seen(near));
        server.stop();
    }

    @Test
    void j93j94j95ModestyVeilHiddenFromStrangerShownToFriend() {
        var server = Host.server();
        ServerPlayer caster = Host.player(server, "Veiled", 0, 0), stranger = Host.player(server, "Stranger", 0, 10), friend = Host.player(server, "Friend", 2, 2);
        Host.monster(server.overworld(), 0, 5);
        server.tick(2);
        Host.press(caster, Host.learn(caster, Virtue.HUMILITY, false, true), 0);
        assertEquals(List.of("EGO_SUPPRESSION SIGIL r1 sound", "EGO_SUPPRESSION SIGIL r1 sound"), seen(stranger));
        // The veil conceals the caster: its attached sigil on the monster is withdrawn from everyone else, the veil never shown.
        Host.press(caster, Host.learn(caster, Virtue.MODESTY, false, true), 0);
        server.tick();
        assertEquals(List.of("EGO_SUPPRESSION SIGIL r2 removed"), seen(stranger));
        assertEquals(seen(friend), List.of("EGO_SUPPRESSION SIGIL r1 sound", "EGO_SUPPRESSION SIGIL r1 sound", "EGO_SUPPRESSION SIGIL r2 removed"));
        assertEquals(List.of("VEIL_OF_HUMBLENESS VEIL r1", "VEIL_OF_HUMBLENESS VEIL r1 sound"), seen(caster).subList(2, 4));
        // Friendship through the request and the accept command: the new friend gets a silent copy of the veil at a newer
        // revision, but not the sigil, whose target (the monster) is no ally of theirs.
        caster.lookAt(friend.getEyePosition());
        VirtueRuntime.get(caster).friends.request(caster);
        Host.run(friend, Host.click(friend, 1));
        assertEquals(List.of("VEIL_OF_HUMBLENESS VEIL r3"), seen(friend));
        server.tick(20 * 20);
        assertEquals(List.of("VEIL_OF_HUMBLENESS VEIL r4 removed"), seen(friend));
        assertEquals(List.of(), seen(stranger));
        server.stop();
    }

    @Test
    void j7j95TrackingAndChunkWatchGiveNewViewersSilentCopiesAndLeaversRemovals() {
        var server = Host.server();
        ServerPlayer caster = Host.player(server, "Caster", 0, 0), viewer = Host.player(server, "Viewer", 300, 0);
        Host.monster(server.overworld(), 0, 5);
        server.tick(2);
        var humility = Host.learn(caster, Virtue.HUMILITY, false, true);
        Host.press(caster, humility, 0);
        Host.press(caster, humility, 1);
        assertEquals(List.of("EGO_SUPPRESSION SIGIL r1 sound", "EGO_SUPPRESSION SIGIL r1 sound", "EQUILIBRIUM_FIELD FIELD r1 sound"), seen(caster));
        viewer.teleportTo(0, 0, 20);
        server.tick();
        // The field follows chunk watching; the sigil follows tracking of its source and of its target (a copy for each).
        assertEquals(List.of("EQUILIBRIUM_FIELD FIELD r3", "EGO_SUPPRESSION SIGIL r3", "EGO_SUPPRESSION SIGIL r5"), seen(viewer));
        viewer.teleportTo(2000, 0, 0);
        server.tick();
        assertEquals(List.of("EQUILIBRIUM_FIELD FIELD r4 removed", "EGO_SUPPRESSION SIGIL r6 removed"), seen(viewer));
        server.stop();
    }
}
