// Stand-in for Minecraft's MinecraftServer: the levels of one world folder, its players and commands, ticked on one thread.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Thread thread = Thread.currentThread();
    /** Each player's saved skills (ManasCore's storage saved with the player data), written on logout and read on login. */
    private final Map<UUID, List<CompoundTag>> playerData = new HashMap<>();
    private Commands commands;
    private boolean pvp = true;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldFolder.resolve("data")));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, worldFolder.resolve("DIM-1/data")));
        levels.put(Level.END, new ServerLevel(this, Level.END, worldFolder.resolve("DIM1/data")));
    }

    /** Restores the world clock (level.dat), loads the world's SERVER configs from serverconfig/, then builds the commands (RegisterCommandsEvent). */
    public void start() {
        Path clock = worldFolder.resolve("level.dat");
        try {
            if (Files.exists(clock)) for (ServerLevel level : levels.values()) level.setGameTime(NbtIo.read(clock).getLong("Time"));
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
        ConfigTracker.load(ModConfig.Type.SERVER, worldFolder.resolve("serverconfig"));
        commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    public Path getWorldFolder() { return worldFolder; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public boolean isPvpAllowed() { return pvp; }
    public void setPvpAllowed(boolean pvp) { this.pvp = pvp; }
    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /** A player, with the skills saved at its last logout, joins the overworld (EntityJoinLevelEvent) and logs in (PlayerLoggedInEvent). */
    public ServerPlayer login(String name) {
        // Always the offline-mode UUID built from the name; Minecraft uses it only when online
        // mode is off.
        ServerPlayer player = new ServerPlayer(this, overworld(), UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
        // A fixed position; Minecraft places a new player at the world spawn point.
        player.setPos(0.5, 0.0, 0.5);
        for (CompoundTag skill : playerData.getOrDefault(player.getUUID(), List.of())) SkillAPI.getSkillsFrom(player).load(ManasSkillInstance.fromNBT(skill));
        playerList.getPlayers().add(player);
        overworld().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void logout(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerData.put(player.getUUID(), SkillAPI.getSkillsFrom(player).getLearnedSkills().stream().map(ManasSkillInstance::serialize).toList());
        playerList.getPlayers().remove(player);
        player.level().removeEntity(player);
    }

    /** One server tick: every level ticks, chunk and entity tracking is updated, then ServerTickEvent.Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) level.tick();
        for (ServerLevel level : levels.values()) level.getChunkSource().chunkMap.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** Players leave, saved data and the world clock are written, ServerStoppedEvent is posted and the SERVER configs unload. */
    public void stop() {
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) logout(player);
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        CompoundTag clock = new CompoundTag();
        clock.putLong("Time", overworld().getGameTime());
        try {
            NbtIo.write(clock, worldFolder.resolve("level.dat"));
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ConfigTracker.unload(ModConfig.Type.SERVER);
    }
}
