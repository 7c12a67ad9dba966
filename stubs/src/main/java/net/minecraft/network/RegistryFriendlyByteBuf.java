// Stand-in for Minecraft's RegistryFriendlyByteBuf: a growable byte buffer with the writes and reads payload codecs use.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class RegistryFriendlyByteBuf {
    /**
     * Starts empty with no RegistryAccess behind it; Minecraft's RegistryFriendlyByteBuf wraps a
     * Netty ByteBuf together with a RegistryAccess.
     */
    private byte[] bytes = new byte[64];
    private int writer;
    private int reader;

    private void ensure(int more) {
        if (writer + more > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writer + more));
    }

    private ByteBuffer read(int size) {
        if (reader + size > writer) throw new IndexOutOfBoundsException("Read past the end of the buffer");
        ByteBuffer view = ByteBuffer.wrap(bytes, reader, size);
        reader += size;
        return view;
    }

    public RegistryFriendlyByteBuf writeByte(int value) { ensure(1); bytes[writer++] = (byte) value; return this; }
    public byte readByte() { return read(1).get(); }
    public RegistryFriendlyByteBuf writeBoolean(boolean value) { return writeByte(value ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }
    public RegistryFriendlyByteBuf writeLong(long value) { ensure(8); ByteBuffer.wrap(bytes, writer, 8).putLong(value); writer += 8; return this; }
    public long readLong() { return read(8).getLong(); }
    public RegistryFriendlyByteBuf writeDouble(double value) { return writeLong(Double.doubleToRawLongBits(value)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }
    public RegistryFriendlyByteBuf writeUUID(UUID id) { return writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits()); }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public RegistryFriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte next = readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    public RegistryFriendlyByteBuf writeUtf(String text, int maxLength) {
        // Throws IllegalArgumentException here; Minecraft throws EncoderException for a string
        // over maxLength.
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] utf = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(utf.length);
        ensure(utf.length);
        System.arraycopy(utf, 0, bytes, writer, utf.length);
        writer += utf.length;
        return this;
    }

    public String readUtf(int maxLength) {
        int size = readVarInt();
        // Failures here throw IllegalStateException; Minecraft throws DecoderException for both
        // checks.
        if (size < 0 || size > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is invalid");
        String text = StandardCharsets.UTF_8.decode(read(size)).toString();
        if (text.length() > maxLength) throw new IllegalStateException("The received string is longer than allowed: " + text.length() + " > " + maxLength);
        return text;
    }

    public RegistryFriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString(), 32767); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(32767)); }
}
