// Stand-in for Minecraft's NbtIo: reads and writes a CompoundTag file in the stand-in's own plain binary form.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public final class NbtIo {
    private NbtIo() { }

    public static void write(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (var out = new DataOutputStream(Files.newOutputStream(file))) {
            writeValue(out, tag);
        }
    }

    public static CompoundTag read(Path file) throws IOException {
        try (var in = new DataInputStream(Files.newInputStream(file))) {
            return (CompoundTag) readValue(in);
        }
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        switch (value) {
            case Boolean b -> { out.writeByte(1); out.writeBoolean(b); }
            case Integer i -> { out.writeByte(3); out.writeInt(i); }
            case Long l -> { out.writeByte(4); out.writeLong(l); }
            case Double d -> { out.writeByte(6); out.writeDouble(d); }
            case String s -> { out.writeByte(8); out.writeUTF(s); }
            case ListTag list -> {
                out.writeByte(9);
                out.writeInt(list.size());
                for (Tag element : list.elements) writeValue(out, element);
            }
            // A compound is an entry count, then name-value pairs; real NBT puts each entry's type
            // byte before its name and ends with a zero byte.
            case CompoundTag compound -> {
                out.writeByte(10);
                out.writeInt(compound.values.size());
                for (var entry : compound.values.entrySet()) {
                    out.writeUTF(entry.getKey());
                    writeValue(out, entry.getValue());
                }
            }
            // Type 11 here holds a UUID as two longs; in NBT, 11 is an int array, and a UUID is
            // four ints.
            case UUID id -> { out.writeByte(11); out.writeLong(id.getMostSignificantBits()); out.writeLong(id.getLeastSignificantBits()); }
            default -> throw new IOException("Cannot write " + value);
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        return switch (in.readByte()) {
            case 1 -> in.readBoolean();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 6 -> in.readDouble();
            case 8 -> in.readUTF();
            case 9 -> {
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) list.add((Tag) readValue(in));
                yield list;
            }
            case 10 -> {
                CompoundTag compound = new CompoundTag();
                for (int i = in.readInt(); i > 0; i--) compound.values.put(in.readUTF(), readValue(in));
                yield compound;
            }
            case 11 -> new UUID(in.readLong(), in.readLong());
            default -> throw new IOException("Corrupt tag file");
        };
    }
}
