package dev.pellavex.tensuraheavenlyvirtues;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/** The host's part for tests: the mod loaded once per JVM (with a client), and worlds, players and mobs on demand. */
public final class Host {
    public static final Path GAME = temp("game");

    static {
        ModLoader.load(Dist.CLIENT, GAME);
    }

    private Host() {
    }

    /** A hostile mob, as a zombie would be. */
    public static class Monster extends Mob implements Enemy {
        public Monster(Level level) {
            super(EntityType.ZOMBIE, level);
        }
    }

    private static Path temp(String name) {
        try {
            return Files.createTempDirectory(name);
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
    }

    /** A started server on a new world whose server config file first holds the given TOML (the rest is filled with defaults). */
    public static MinecraftServer server(String toml) {
        Path world = temp("world");
        try {
            Files.createDirectories(world.resolve("serverconfig"));
            Files.writeString(world.resolve("serverconfig/tensuraheavenlyvirtues-server.toml"), toml);
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
        MinecraftServer server = new MinecraftServer(world);
        server.start();
        return server;
    }

    public static MinecraftServer server() {
        return server("");
    }

    /** A player with plenty of energy, standing at x, z and looking along +z. */
    public static ServerPlayer player(MinecraftServer server, String name, double x, double z) {
        ServerPlayer player = server.login(name);
        player.teleportTo(x, 0, z);
        energy(player, 100_000, 100_000);
        return player;
    }

    public static Monster monster(ServerLevel level, double x, double z) {
        Monster monster = new Monster(level);
        monster.setPos(x, 0, z);
        level.addFreshEntity(monster);
        return monster;
    }

    /** Sets the entity's maximum and current magicules and aura. */
    public static void energy(LivingEntity entity, double mp, double ap) {
        entity.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(mp);
        entity.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(ap);
        TensuraStorages.getExistenceFrom(entity).setMagicule(mp);
        TensuraStorages.getExistenceFrom(entity).setAura(ap);
    }

    public static double mp(LivingEntity entity) {
        return TensuraStorages.getExistenceFrom(entity).getMagicule();
    }

    /** Learns the virtue's skill, mastered (or not) and toggled on (or not). */
    public static ManasSkillInstance learn(LivingEntity entity, Virtue virtue, boolean mastered, boolean toggled) {
        SkillAPI.getSkillsFrom(entity).learnSkill(virtue.id());
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity).getSkill(virtue.id()).orElseThrow();
        if (mastered) instance.setMastery(instance.getSkill().getCachedMaxMastery());
        instance.setToggled(toggled);
        return instance;
    }

    /** The skill key pressed with the given mode selected. */
    public static void press(LivingEntity owner, ManasSkillInstance instance, int mode) {
        instance.setMode(mode);
        instance.onPressed(owner, 0, 0);
    }
}
