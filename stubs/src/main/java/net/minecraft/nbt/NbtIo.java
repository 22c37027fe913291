// Stand-in for Minecraft's NbtIo: only what this project calls.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

/** Writes a compound tag to a file and reads it back: each value as its type id, then its data (a UUID as two longs). */
public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (var out = new DataOutputStream(Files.newOutputStream(file))) {
            write(out, tag);
        }
    }

    public static CompoundTag read(Path file) throws IOException {
        if (!Files.exists(file)) return null;
        try (var in = new DataInputStream(Files.newInputStream(file))) {
            return (CompoundTag) read(in, in.readByte());
        }
    }

    /**
     * This layout is the stub's own and is not Minecraft's NBT format: it writes no root name and
     * no list element type, and a UUID is written as two longs, so files written here cannot be
     * read by the game and the game's files cannot be read here.
     */
    private static void write(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Byte b) { out.writeByte(1); out.writeByte(b); }
        else if (value instanceof Integer i) { out.writeByte(3); out.writeInt(i); }
        else if (value instanceof Long l) { out.writeByte(4); out.writeLong(l); }
        else if (value instanceof Float f) { out.writeByte(5); out.writeFloat(f); }
        else if (value instanceof Double d) { out.writeByte(6); out.writeDouble(d); }
        else if (value instanceof String s) { out.writeByte(8); out.writeUTF(s); }
        else if (value instanceof StringTag s) { out.writeByte(7); out.writeUTF(s.getAsString()); }
        else if (value instanceof UUID u) { out.writeByte(11); out.writeLong(u.getMostSignificantBits()); out.writeLong(u.getLeastSignificantBits()); }
        else if (value instanceof ListTag list) {
            out.writeByte(Tag.TAG_LIST);
            out.writeInt(list.size());
            for (Tag t : list) write(out, t);
        } else if (value instanceof CompoundTag compound) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeInt(compound.values.size());
            for (Map.Entry<String, Object> e : compound.values.entrySet()) {
                out.writeUTF(e.getKey());
                write(out, e.getValue());
            }
        } else throw new IOException("Can't write " + value.getClass().getName());
    }

    private static Object read(DataInputStream in, byte type) throws IOException {
        return switch (type) {
            case 1 -> in.readByte();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 5 -> in.readFloat();
            case 6 -> in.readDouble();
            case 8 -> in.readUTF();
            case 7 -> StringTag.valueOf(in.readUTF());
            case 11 -> new UUID(in.readLong(), in.readLong());
            case Tag.TAG_LIST -> {
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) list.add((Tag) read(in, in.readByte()));
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (int i = in.readInt(); i > 0; i--) {
                    String key = in.readUTF();
                    compound.values.put(key, read(in, in.readByte()));
                }
                yield compound;
            }
            default -> throw new IOException("Unknown tag type " + type);
        };
    }
}
