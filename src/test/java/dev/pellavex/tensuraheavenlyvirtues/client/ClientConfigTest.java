/*
 * Writes the client config file through Host and checks how the values read back are corrected in
 * memory and in the rewritten file. It then opens the config screen the mod registers as a
 * mod-list extension and checks the screen's lines. restore runs after each test to close the
 * screen and bring back the default client settings, because Host loads the mod only once per JVM
 * and the client config is shared.
 */
package dev.pellavex.tensuraheavenlyvirtues.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellavex.tensuraheavenlyvirtues.Host;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientConfigTest {
    @Test
    void j103j104ClientConfigFileAndConfigScreen() throws IOException {
        Host.clientConfig("quality = \"low\"\nrenderDistance = 1000\nsoundVolume = 0.3\n");
        // The lowercase "low" reads as LOW, and a render distance of 1000 is cut to 256.
        assertEquals(ClientVisualConfig.Quality.LOW, ClientVisualConfig.QUALITY.get());
        assertEquals(256, ClientVisualConfig.DISTANCE.get());
        String file = Files.readString(Host.GAME.resolve("config/tensuraheavenlyvirtues-client.toml"));
        // The rewritten file holds the corrected values and also the default particlesPerTick of
        // 128, which was never written.
        assertTrue(file.contains("quality = \"LOW\"") && file.contains("renderDistance = 256") && file.contains("particlesPerTick = 128"), file);
        // The mod list's "Config" button: the factory the client entry registered opens NeoForge's screen.
        var mod = ModList.get().getModContainerById("tensuraheavenlyvirtues").orElseThrow();
        var mc = Minecraft.getInstance();
        // The screen is opened with no parent screen.
        mc.setScreen(mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null));
        List<String> lines = ((ConfigurationScreen) mc.screen).lines();
        assertTrue(lines.containsAll(List.of("Tensura Heavenly Virtues Client Settings", "  Quality: Low", "  Render Distance: 256",
                "  Sound Volume: 0.3", "Tensura Heavenly Virtues Server Settings", "    Ability Feedback: true")), lines::toString);
        // Every section and value shows a translated name, never its bare key.
        assertEquals(List.of(), lines.stream().filter(line -> line.trim().matches("[a-z][A-Za-z]*(:.*)?")).toList());
    }

    @AfterEach
    void restore() throws IOException {
        // Closes the screen before the defaults are restored, so the next test starts with no
        // screen open.
        Minecraft.getInstance().setScreen(null);
        Host.clientConfig("");
    }
}
