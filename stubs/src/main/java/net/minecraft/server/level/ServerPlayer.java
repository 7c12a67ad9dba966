// Stand-in for Minecraft's ServerPlayer: a connected player on the server, with its messages and its connection.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    /** What the player was shown: chat lines and action-bar lines, oldest first. */
    public final List<Component> chat = new ArrayList<>();
    public final List<Component> actionBar = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level; }

    public void displayClientMessage(Component message, boolean onActionBar) {
        (onActionBar ? actionBar : chat).add(message);
    }

    public void sendSystemMessage(Component message) { chat.add(message); }

    public ChunkTrackingView getChunkTrackingView() {
        return pos -> serverLevel().getChunkSource().chunkMap.watches(this, pos);
    }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this); }

    /** Moves the player, into another dimension when the level differs (leave, join, then PlayerChangedDimensionEvent). */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        setYRot(yRot);
        setXRot(xRot);
        if (target == level) {
            teleportTo(x, y, z);
            return;
        }
        serverLevel().removeEntity(this);
        level = target;
        teleportTo(x, y, z);
        target.addFreshEntity(this);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
    }
}
