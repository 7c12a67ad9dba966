// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; moves the player as packets ask
// and keeps the payloads sent to it.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    /** Payloads the server sent to this player, after the trip through their codec. */
    public final List<CustomPacketPayload> sent = new ArrayList<>();
    /** The client on the other end, when one is attached. */
    public Consumer<CustomPacketPayload> client;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.player = player;
    }

    public void send(CustomPacketPayload payload) {
        sent.add(payload);
        if (client != null) client.accept(payload);
    }

    /** Moves the player toward the requested position; solid blocks can stop the move short. */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        if (!packet.hasPosition()) return;
        Vec3 requested = new Vec3(packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()));
        player.move(requested.subtract(player.position()));
    }
}
