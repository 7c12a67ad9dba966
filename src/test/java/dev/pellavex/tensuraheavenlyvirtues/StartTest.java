package dev.pellavex.tensuraheavenlyvirtues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.nio.file.Files;
import java.util.Map;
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
    void modLoadsWithSkillsConfigMixinsPayloadsAndCommand() throws Exception {
        MinecraftServer server = Host.server("[general]\nareaTargetLimit = 7\n");
        assertTrue(ModList.get().isLoaded("tensuraheavenlyvirtues"));
        Map<String, Integer> modes = SkillAPI.getSkillRegistry().keySet().stream()
                .filter(id -> id.getNamespace().equals("tensuraheavenlyvirtues"))
                .collect(Collectors.toMap(ResourceLocation::getPath, id -> new ManasSkillInstance(SkillAPI.getSkillRegistry().get(id)).getModes()));
        assertEquals(Map.of("humility", 4, "charity", 3, "chastity", 3, "kindness", 3, "temperance", 3, "patience", 3,
                "diligence", 3, "joy", 2, "modesty", 3), modes);
        String file = Files.readString(server.getWorldFolder().resolve("serverconfig/tensuraheavenlyvirtues-server.toml"));
        assertTrue(file.contains("areaTargetLimit = 7") && file.contains("maximumFriends = 64"));
        assertEquals(7, Config.AREA_TARGET_LIMIT.get());
        assertTrue(Files.exists(Host.GAME.resolve("config/tensuraheavenlyvirtues-client.toml")));
        assertEquals(16, MixinAgent.applied().size());
        assertEquals(Set.of("friend_action", "gift_confirm", "visual", "gift_offer"), PayloadRegistrar.registered().keySet().stream()
                .filter(id -> id.getNamespace().equals("tensuraheavenlyvirtues")).map(ResourceLocation::getPath).collect(Collectors.toSet()));
        assertTrue(server.getCommands().getDispatcher().getRoot().getChild("virtuefriend") != null);
        server.stop();
        assertFalse(Config.SPEC.isLoaded());
    }
}
