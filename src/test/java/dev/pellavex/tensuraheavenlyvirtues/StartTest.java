/*
 * Starts one server and checks the mod's load-time wiring: the mod is loaded, 16 mixins are
 * applied, its four network payloads are registered, and the virtuefriend command exists in the
 * dispatcher.
 */
package dev.pellavex.tensuraheavenlyvirtues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.MixinAgent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void j1j5j6ModLoadsWithMixinsPayloadsAndCommand() {
        MinecraftServer server = Host.server();
        assertTrue(ModList.get().isLoaded("tensuraheavenlyvirtues"));
        assertEquals(16, MixinAgent.applied().size());
        // Payload ids from other namespaces are filtered out, so only this mod's paths are
        // compared.
        assertEquals(Set.of("friend_action", "gift_confirm", "visual", "gift_offer"), PayloadRegistrar.registered().keySet().stream()
                .filter(id -> id.getNamespace().equals("tensuraheavenlyvirtues")).map(ResourceLocation::getPath).collect(Collectors.toSet()));
        assertNotNull(server.getCommands().getDispatcher().getRoot().getChild("virtuefriend"));
        server.stop();
    }
}
