/*
 * Carries one visual effect from server to client: its id and revision, a removal flag, endpoints,
 * timing, the server tick and display flags. The compact constructor rejects out-of-range values,
 * and the decoder builds through it, so a malformed packet fails during decoding instead of
 * yielding a bad record. silent and removal build copies for resending: one with sound turned off,
 * the other marked removed.
 */
package dev.pellavex.tensuraheavenlyvirtues.network;

import dev.pellavex.tensuraheavenlyvirtues.config.Feature;
import dev.pellavex.tensuraheavenlyvirtues.visual.VisualStyle;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record VisualPayload(long id, long revision, boolean removed, ResourceLocation dimension,
                            Feature feature, VisualStyle style, UUID source, UUID target,
                            int sourceEntity, int targetEntity, Vec3 origin, Vec3 end, double radius,
                            double scalar, long start, long expiry, long serverTick,
                            boolean mastered, boolean geometry, boolean sound)
        implements CustomPacketPayload {
    public static final UUID NONE = new UUID(0, 0);
    public static final Type<VisualPayload> TYPE =
            new Type<>(ResourceLocation.parse("tensuraheavenlyvirtues:visual"));
    /**
     * Enums travel as ordinals, so reordering Feature or VisualStyle changes what existing packets
     * mean. On decode, feature and style check that the index is in range.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VisualPayload> CODEC = StreamCodec.of((b, p) -> {
        b.writeLong(p.id); b.writeLong(p.revision); b.writeBoolean(p.removed); b.writeResourceLocation(p.dimension);
        b.writeVarInt(p.feature.ordinal()); b.writeVarInt(p.style.ordinal()); b.writeUUID(p.source); b.writeUUID(p.target);
        b.writeVarInt(p.sourceEntity); b.writeVarInt(p.targetEntity); write(b, p.origin); write(b, p.end);
        b.writeDouble(p.radius); b.writeDouble(p.scalar); b.writeLong(p.start);
        b.writeLong(p.expiry); b.writeLong(p.serverTick);
        b.writeBoolean(p.mastered); b.writeBoolean(p.geometry); b.writeBoolean(p.sound);
    }, b -> new VisualPayload(b.readLong(), b.readLong(), b.readBoolean(), b.readResourceLocation(),
            feature(b.readVarInt()), style(b.readVarInt()), b.readUUID(), b.readUUID(), b.readVarInt(),
            b.readVarInt(), read(b), read(b), b.readDouble(), b.readDouble(), b.readLong(), b.readLong(),
            b.readLong(), b.readBoolean(), b.readBoolean(), b.readBoolean()));

    public VisualPayload {
        // Bounds: id is positive and revision at least 1. Radius runs from 0 to 256 and scalar
        // from 0 to 1,000,000. start is non-negative and not after expiry, and the tick is
        // non-negative.
        if (id <= 0 || revision < 1 || dimension == null || feature == null || style == null || source == null
                || target == null || !valid(origin) || !valid(end) || !Double.isFinite(radius)
                || radius < 0 || radius > 256 || !Double.isFinite(scalar) || scalar < 0 || scalar > 1_000_000
                || start < 0 || expiry < start || serverTick < 0) {
            throw new IllegalArgumentException("Invalid appearance payload");
        }
    }

    /**
     * Accepts only finite coordinates within 30,000,000 horizontally and 20,000 vertically; null
     * counts as invalid.
     */
    private static boolean valid(Vec3 v) {
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z)
                && Math.abs(v.x) <= 30_000_000 && Math.abs(v.z) <= 30_000_000 && Math.abs(v.y) <= 20_000;
    }

    private static Feature feature(int index) {
        // An out-of-range ordinal throws a clear IllegalArgumentException instead of an array
        // index error.
        if (index < 0 || index >= Feature.values().length) throw new IllegalArgumentException("Unknown feature");
        return Feature.values()[index];
    }

    private static VisualStyle style(int index) {
        if (index < 0 || index >= VisualStyle.values().length) throw new IllegalArgumentException("Unknown appearance style");
        return VisualStyle.values()[index];
    }

    private static void write(RegistryFriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z);
    }

    private static Vec3 read(RegistryFriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    /**
     * The same payload with the new tick and sound off. Revision, geometry and everything else are
     * kept.
     */
    public VisualPayload silent(long newServerTick) {
        return new VisualPayload(id, revision, removed, dimension, feature, style, source, target, sourceEntity,
                targetEntity, origin, end, radius, scalar, start, expiry, newServerTick, mastered, geometry, false);
    }

    public VisualPayload removal(long newServerTick, long nextRevision) {
        // Sets the revision to the given value and marks the payload removed. It also clears
        // geometry and sound and keeps expiry no earlier than start. A nextRevision below 1 makes
        // the constructor throw.
        return new VisualPayload(id, nextRevision, true, dimension, feature, style, source, target, sourceEntity,
                targetEntity, origin, end, radius, scalar, start, Math.max(start, expiry), newServerTick,
                mastered, false, false);
    }

    @Override public Type<VisualPayload> type() { return TYPE; }
}
