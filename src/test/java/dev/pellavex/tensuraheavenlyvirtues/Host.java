package dev.pellavex.tensuraheavenlyvirtues;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pellavex.tensuraheavenlyvirtues.network.VisualPayload;
import dev.pellavex.tensuraheavenlyvirtues.runtime.VirtueRuntime;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualStyle;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;

import org.lwjgl.glfw.GLFW;

/** The host's part for tests: the mod loaded once per JVM (with a client), worlds, players and mobs on demand, and the actions and readers tests share. */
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

    /** Presses the mode, checks the MP paid and the cooldown set, and returns this press's action-bar lines joined by "|". */
    public static String cast(ServerPlayer player, ManasSkillInstance instance, int mode, double paid, int cooldown) {
        player.actionBar.clear();
        double before = mp(player);
        press(player, instance, mode);
        assertEquals(paid, before - mp(player), 1e-6);
        assertEquals(cooldown, instance.getCoolDown(mode));
        return player.actionBar.stream().map(Component::getString).collect(Collectors.joining("|"));
    }

    /** Sets the entity's maximum and current health. */
    public static <T extends LivingEntity> T health(T entity, double health) {
        entity.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        entity.setHealth((float) health);
        return entity;
    }

    /** Binds the entity to the owner as Tensura's permanent owner, so an ally. */
    public static <T extends LivingEntity> T ally(T entity, LivingEntity owner) {
        TensuraStorages.getExistenceFrom(entity).setPermanentOwner(owner.getUUID());
        return entity;
    }

    /** A monster at the player's x plus dx and at z, with 2000 HP and 10 attack damage. */
    public static Monster mob(ServerPlayer player, double dx, double z) {
        Monster mob = health(monster(player.serverLevel(), player.getX() + dx, z), 2000);
        mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(10);
        return mob;
    }

    /** The same monster as an ally of the player. */
    public static Monster ally(ServerPlayer player, double dx, double z) {
        return ally(mob(player, dx, z), player);
    }

    /** A mob of the given kind with 500 HP, or an ally at 10 HP when owner is given. */
    public static Mob mob(EntityType<?> type, LivingEntity near, LivingEntity owner, double x, double z) {
        Mob mob = new Mob(type, near.level());
        mob.setPos(x, 0, z);
        near.level().addFreshEntity(mob);
        health(mob, 500);
        if (owner != null) ally(mob, owner).setHealth(10);
        return mob;
    }

    /** One melee hit of a on b (no invulnerability window); the health b lost. */
    public static float hit(LivingEntity a, LivingEntity b) {
        b.invulnerableTime = 0;
        float before = b.getHealth();
        if (a instanceof Player player) player.attack(b); else ((Mob) a).doHurtTarget(b);
        return before - b.getHealth();
    }

    public static double shp(LivingEntity entity) {
        return TensuraStorages.getExistenceFrom(entity).getSpiritualHealth();
    }

    public static double regen(LivingEntity entity, boolean mp) {
        return entity.getAttributeValue(mp ? TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER : TensuraAttributes.AURA_REGENERATION_MULTIPLIER);
    }

    /** The temporary MP the owner holds now. */
    public static double reserve(LivingEntity owner) {
        VirtueRuntime runtime = VirtueRuntime.get(owner);
        return runtime.state(owner).mp.available(runtime.now());
    }

    /** A drain of 100 MP or AP from the victim by the source; what was taken. */
    public static double drain(LivingEntity victim, Entity source, boolean mp) {
        return EnergyHelper.drainEnergy(victim, source, mp ? EnergyHelper.DrainType.MAGICULE : EnergyHelper.DrainType.AURA, 100, true, false);
    }

    public static List<VisualStyle> styles(ServerPlayer player) {
        return player.connection.sent.stream().filter(VisualPayload.class::isInstance).map(v -> ((VisualPayload) v).style()).toList();
    }

    /** The mod's action-bar messages the player got since the last call, by key. */
    public static List<String> keys(ServerPlayer player) {
        List<String> keys = player.actionBar.stream().map(c -> ((MutableComponent) c).getKey().replace("tensuraheavenlyvirtues.message.", "")).toList();
        player.actionBar.clear();
        return keys;
    }

    /** The I key (with or without shift) pressed on the client, then one client tick. */
    public static void pressI(boolean shift) {
        Minecraft.getInstance().pressKey(GLFW.GLFW_KEY_I, shift);
        Minecraft.getInstance().tick();
    }

    /** The command behind [accept] (part 1) or [reject] (part 3) of the player's last chat line. */
    public static String click(ServerPlayer player, int part) {
        return ((MutableComponent) player.chat.getLast()).getSiblings().get(part).getStyle().getClickEvent().getValue();
    }

    /** The player runs the command (as a click does). */
    public static int run(ServerPlayer player, String command) {
        return player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /** The player edits the client config file, which is then read again ("" restores the defaults). */
    public static void clientConfig(String toml) throws IOException {
        Files.writeString(GAME.resolve("config/tensuraheavenlyvirtues-client.toml"), toml);
        ConfigTracker.load(ModConfig.Type.CLIENT, GAME.resolve("config"));
    }
}
