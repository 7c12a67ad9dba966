// Stand-in for NeoForge's PayloadRegistrar: records each payload type's codec, direction and handler.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * One static map serves every registrar here, which has neither the protocol version nor the
 * handler-thread setting NeoForge's registrar offers.
 */
public class PayloadRegistrar {
    public record Registration<T extends CustomPacketPayload>(boolean toServer,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) { }

    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new HashMap<>();
    public static Map<ResourceLocation, Registration<?>> registered() { return REGISTERED; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, new Registration<>(true, codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, new Registration<>(false, codec, handler));
    }

    private PayloadRegistrar add(CustomPacketPayload.Type<?> type, Registration<?> registration) {
        if (REGISTERED.putIfAbsent(type.id(), registration) != null) throw new IllegalStateException("Duplicate payload " + type.id());
        return this;
    }

    /** Sends a payload over the wire: encoded with its codec, decoded on the other side and handed to its handler there. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> T transmit(T payload, boolean toServer) {
        // transmit and handle have no NeoForge counterpart; together they stand in for the network
        // connection.
        Registration<T> registration = (Registration<T>) REGISTERED.get(payload.type().id());
        if (registration == null || registration.toServer() != toServer) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go to the " + (toServer ? "server" : "client"));
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, payload);
        return registration.codec().decode(buffer);
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void handle(T payload, IPayloadContext context) {
        ((Registration<T>) REGISTERED.get(payload.type().id())).handler().handle(payload, context);
    }
}
