/*
 * Drives a test server and the single client instance together to check what a second nearby
 * player sees and hears when a virtue is cast. Each test starts a server and places a caster and a
 * viewer, then connects the client as the viewer through watch. It presses a learned ability and
 * inspects the client's visual timeline, recorded sounds, particles and the quads drawn per render
 * type in one frame. Tests rewrite the client config between frames to compare quality levels, and
 * restore resets that config and disconnects after every test so neither carries into the next
 * one.
 */
package dev.pellavex.tensuraheavenlyvirtues.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;
import dev.pellavex.tensuraheavenlyvirtues.Virtue;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VisualClientTest {
    /**
     * frame counts quads by render type, so these must be built exactly like the types the visuals
     * draw with, from the same texture path and factory.
     */
    static final RenderType GLOW = type("glow"), BOUNDARY = type("boundary");

    /**
     * Builds a translucent emissive entity type for a texture in the mod's textures/effect folder;
     * for example "glow" gives tensuraheavenlyvirtues:textures/effect/glow.png.
     */
    static RenderType type(String texture) {
        return RenderType.entityTranslucentEmissive(ResourceLocation.parse("tensuraheavenlyvirtues:textures/effect/" + texture + ".png"), false);
    }

    /** Quads of the given render type in one frame. */
    static int frame(Minecraft mc, RenderType type) {
        // Resetting the buffer source first means the count covers only the quads drawn by the
        // render call below, not quads left from earlier frames.
        mc.renderBuffers().bufferSource().reset();
        mc.render(0.5F);
        return mc.renderBuffers().bufferSource().drawnQuads(type);
    }

    /**
     * Ticks the server twice and the client once after connecting, so the viewer's view of the
     * world reaches the client before a test casts anything; returns the shared client.
     */
    static Minecraft watch(ServerPlayer viewer) {
        var mc = Minecraft.getInstance();
        mc.connect(viewer);
        viewer.getServer().tick(2);
        mc.tick();
        return mc;
    }

    /**
     * An empty config text puts client options back to defaults, so the quality and
     * soundsPerSecond lines written by the tests do not leak into the next test.
     */
    @AfterEach
    void restore() throws IOException {
        Host.clientConfig("");
        Minecraft.getInstance().disconnect();
    }

    @Test
    void j97j98j99j126CastSeenBySecondPlayerNearby() throws IOException {
        var server = Host.server();
        ServerPlayer caster = Host.player(server, "Caster", 0, 0), viewer = Host.player(server, "Viewer", 3, 10);
        var monster = Host.monster(server.overworld(), 0, 5);
        // A yaw of 180 faces toward negative z, turning the viewer at z 10 toward the caster and
        // monster near the origin so the cast's visuals fall in view of the rendered frame.
        viewer.setYRot(180);
        var mc = watch(viewer);
        Host.press(caster, Host.learn(caster, Virtue.JOY, false, true), 0);
        // The aura and the wave are held; the two sound once (same virtue, same 4-block cell), at client x feature volume.
        assertEquals(2, VirtueVisualClient.TIMELINE.size());
        ClientLevel.Sound sound = mc.level.sounds.getFirst();
        assertEquals(List.of("tensura:ability.cast.generic_heal"), mc.level.sounds.stream().map(s -> s.event().location().toString()).toList());
        assertEquals(0.65F, sound.volume(), 1e-6);
        // Pitch grows by 0.045 per virtue ordinal from 0.85; an ordinal of 2, for example, gives
        // 0.94.
        assertEquals(0.85 + Virtue.JOY.ordinal() * 0.045, sound.pitch(), 1e-6);
        // The client tick is what spawns the held visuals' particles counted next.
        mc.tick();
        // Two first-revision bursts of intensity 1 x 4 (reduced flash) dust particles.
        assertEquals(8, mc.level.particles.stream().filter(p -> p.options() instanceof DustParticleOptions).count());
        // The default quality is the baseline: LOW must still draw some glow quads but fewer than
        // this, and OFF must draw none.
        int balanced = frame(mc, GLOW);
        Host.clientConfig("quality = \"LOW\"\n");
        int low = frame(mc, GLOW);
        assertTrue(low > 0 && low < balanced, low + " < " + balanced);
        Host.clientConfig("quality = \"OFF\"\n");
        assertEquals(0, frame(mc, GLOW));
        // Clearing the particles makes the empty-list check below cover only the Humility cast,
        // made while quality is still OFF.
        mc.level.particles.clear();
        Host.press(caster, Host.learn(caster, Virtue.HUMILITY, false, true), 0);
        mc.tick();
        // The Humility cast adds two entries to the two held from the Joy cast.
        assertEquals(4, VirtueVisualClient.TIMELINE.size());
        assertEquals(List.of(), mc.level.particles);
        // The monster leaves: the stored sigil is removed by the server, the pulse on it by entityLeave.
        monster.discard();
        server.tick();
        assertEquals(3, VirtueVisualClient.TIMELINE.size());
        mc.tick();
        assertEquals(2, VirtueVisualClient.TIMELINE.size());
        server.stop();
    }

    @Test
    void j126SoundsPerSecondLimit() throws IOException {
        // One sound per second is allowed, so three casts in this test yield only two recorded
        // sounds.
        Host.clientConfig("soundsPerSecond = 1\n");
        var server = Host.server();
        ServerPlayer caster = Host.player(server, "Caster", 0, 0), viewer = Host.player(server, "Viewer", 3, 10);
        var mc = watch(viewer);
        Host.press(caster, Host.learn(caster, Virtue.JOY, false, true), 0);
        Host.press(caster, Host.learn(caster, Virtue.PATIENCE, false, true), 0);
        // Twenty server ticks and a client tick pass before the third cast.
        server.tick(20);
        mc.tick();
        Host.press(caster, Host.learn(caster, Virtue.DILIGENCE, false, true), 1);
        assertEquals(List.of("tensura:ability.cast.generic_heal", "minecraft:block.amethyst_block.chime"),
                mc.level.sounds.stream().map(s -> s.event().location().toString()).toList());
        server.stop();
    }

    @Test
    void j99FieldBoundarySegmentsFollowQuality() throws IOException {
        var server = Host.server();
        ServerPlayer caster = Host.player(server, "Caster", 0, 0), viewer = Host.player(server, "Viewer", 3, 10);
        viewer.setYRot(180);
        var mc = watch(viewer);
        // Mode 1 of Humility creates the field whose boundary rings are counted below.
        Host.press(caster, Host.learn(caster, Virtue.HUMILITY, false, true), 1);
        mc.tick();
        // Three rings of 24, 48 or 96 segments.
        assertEquals(144, frame(mc, BOUNDARY));
        Host.clientConfig("quality = \"LOW\"\n");
        // LOW uses 24 segments per ring: 3 × 24 = 72, half the default 3 × 48 = 144.
        assertEquals(72, frame(mc, BOUNDARY));
        Host.clientConfig("quality = \"HIGH\"\n");
        // HIGH uses 96 segments per ring: 3 × 96 = 288.
        assertEquals(288, frame(mc, BOUNDARY));
        server.stop();
    }
}
