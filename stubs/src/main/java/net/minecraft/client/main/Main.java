// Stand-in for Minecraft's client launcher (single player): loads the mods, starts the integrated server on a world
// folder, logs a player in with a client attached, and prints what was loaded. `--server` starts without a client.
package net.minecraft.client.main;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.MixinAgent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class Main {
    private Main() { }

    /**
     * Minecraft's launcher opens a window and runs until quit, but this one runs a single server
     * tick and a single client tick, prints a report and stops the server.
     */
    public static void main(String[] args) {
        boolean client = !List.of(args).contains("--server");
        // The game folder is the last bare argument, defaulting to run, whereas Minecraft's
        // launcher reads it from --gameDir.
        Path game = Path.of(args.length > 0 && !args[args.length - 1].startsWith("--") ? args[args.length - 1] : "run");
        List<ModContainer> mods = ModLoader.load(client ? Dist.CLIENT : Dist.DEDICATED_SERVER, game);
        MinecraftServer server = new MinecraftServer(game.resolve("saves/world"));
        server.start();
        ServerPlayer player = server.login("Player");
        if (client) Minecraft.getInstance().connect(player);
        server.tick();
        if (client) Minecraft.getInstance().tick();

        for (ModContainer mod : mods) System.out.println("Loaded mod: " + mod.getModId());
        SkillAPI.getSkillRegistry().keySet().stream().filter(id -> mods.stream().anyMatch(mod -> mod.getModId().equals(id.getNamespace()))).forEach(id -> {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            ManasSkillInstance instance = new ManasSkillInstance(skill);
            List<String> modes = new ArrayList<>();
            for (int mode = 0; mode < instance.getModes(); mode++) modes.add(skill.getModeId(instance, mode));
            System.out.println("Skill " + id + " " + modes);
        });
        for (ModConfig.Type type : ModConfig.Type.values()) {
            for (ModConfig config : ConfigTracker.configs(type)) System.out.println("Config " + type + ": " + config.getFullPath());
        }
        System.out.println("Payloads: " + PayloadRegistrar.registered().keySet());
        System.out.println("Commands: " + server.getCommands().getDispatcher().getRoot().getChildren().stream().map(node -> "/" + node.getName()).toList());
        System.out.println("Mixins applied (" + MixinAgent.applied().size() + "): " + MixinAgent.applied());
        System.out.println(player.getName() + " logged in to " + player.level().dimension().location() + (client ? " with a client" : ""));
        server.stop();
    }
}
