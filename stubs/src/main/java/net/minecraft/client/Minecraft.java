// Stand-in for Minecraft's client: one per process, beside the server as in single player. It logs in as one
// server player, follows that player's dimension and surroundings, receives the payloads sent to it, ticks, and
// renders frames (only the mod's render stage listeners draw, into counting buffers).
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Options options = new Options();
    public final Font font = new Font();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private ServerPlayer serverPlayer;
    public int width = 854;
    public int height = 480;

    public static Minecraft getInstance() { return INSTANCE; }

    public RenderBuffers renderBuffers() { return renderBuffers; }
    public ServerPlayer getServerPlayer() { return serverPlayer; }

    /** Logs this client in as the given server player: payloads sent to that player now arrive here. */
    public void connect(ServerPlayer self) {
        serverPlayer = self;
        // The connection delivers in order: the client is in the player's current dimension before a payload is handled.
        self.connection.client = payload -> {
            dimension();
            PayloadRegistrar.handle(payload, () -> player);
        };
        follow();
    }

    public void disconnect() {
        if (serverPlayer != null) serverPlayer.connection.client = null;
        serverPlayer = null;
        setScreen(null);
        if (level != null) for (Entity entity : level.getAllEntities()) level.removeEntity(entity);
        level = null;
        player = null;
    }

    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init(this, width, height);
    }

    /** A key press, as GLFW reports it, goes to every registered mapping. */
    public void pressKey(int key, boolean shift) {
        for (KeyMapping mapping : options.keyMappings) mapping.press(key, shift);
    }

    /** One client tick: the view follows the server, then ClientTickEvent.Pre and Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        follow();
        if (player != null) player.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame: the camera sits at the player's eyes and the AFTER_PARTICLES stage is rendered. */
    public void render(float partialTick) {
        if (level == null || player == null) return;
        gameRenderer.getMainCamera().setup(player.getPosition(partialTick).add(0, player.getEyeHeight(), 0), player.getLookAngle());
        Camera camera = gameRenderer.getMainCamera();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(),
                new DeltaTracker(partialTick), camera, new Frustum(camera.getPosition(), camera.getLookVector())));
    }

    /** The client is in its server player's dimension: a new client level when that changed. */
    private void dimension() {
        ServerLevel server = serverPlayer.serverLevel();
        if (level != null && level.dimension() == server.dimension()) return;
        if (level != null) for (Entity entity : level.getAllEntities()) level.removeEntity(entity);
        level = new ClientLevel(server.dimension());
        player = new LocalPlayer(level, serverPlayer);
        level.addFreshEntity(player);
    }

    /** The client level mirrors the entities its server player tracks, in that player's dimension. */
    private void follow() {
        if (serverPlayer == null) return;
        dimension();
        ServerLevel server = serverPlayer.serverLevel();
        level.setGameTime(server.getGameTime());
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        player.setYRot(serverPlayer.getYRot());
        player.setXRot(serverPlayer.getXRot());
        var tracked = server.getChunkSource().chunkMap;
        for (Entity entity : level.getAllEntities()) {
            if (entity != player && (entity.isRemoved() || entity.level() != server || !tracked.getPlayersWatching(entity).contains(serverPlayer))) level.removeEntity(entity);
        }
        for (Entity entity : server.getAllEntities()) {
            if (entity != serverPlayer && level.getEntity(entity.getId()) == null && tracked.getPlayersWatching(entity).contains(serverPlayer)) level.addFreshEntity(entity);
        }
    }
}
