// Stand-in for NeoForge's PacketDistributor: one process holds the server and the client, so a payload goes
// through its codec and straight to the other side's handler.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() { }

    /** The player's connection keeps the payload and passes it to the client attached to it, if any. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(PayloadRegistrar.transmit(payload, false));
    }

    /** From the client to the server, handled as sent by the player this client is logged in as. */
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = Minecraft.getInstance().getServerPlayer();
        if (sender == null) throw new IllegalStateException("The client is not connected to a server");
        PayloadRegistrar.handle(PayloadRegistrar.transmit(payload, true), () -> sender);
    }
}
