// Stand-in for Minecraft's FriendlyByteBuf: game-specific reads and writes over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public class FriendlyByteBuf {
    private static final int MAX_NBT_STRING = 1 << 20;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    public FriendlyByteBuf writeVarInt(int value) {
        return writeVarLong(value & 0xFFFFFFFFL);
    }

    public int readVarInt() {
        return (int) readVar(5);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        return readVar(10);
    }

    private long readVar(int maxBytes) {
        long value = 0;
        for (int i = 0; i < maxBytes; i++) {
            byte next = source.readByte();
            value |= (long) (next & 0x7F) << 7 * i;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new DecoderException(maxBytes == 5 ? "VarInt too big" : "VarLong too big");
    }

    /** Writes a varint byte length and the UTF-8 bytes; at most {@code maxLength} chars. */
    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (value.length() > maxLength || bytes.length > maxLength * 3) {
            throw new EncoderException("String too big (" + value.length() + " chars, max " + maxLength + ")");
        }
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3 || length > source.readableBytes()) {
            throw new DecoderException("Bad encoded string length " + length + " (max " + maxLength + " chars)");
        }
        String value = source.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (value.length() > maxLength) {
            throw new DecoderException("String too long (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        source.writeLong(uuid.getMostSignificantBits());
        source.writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        source.writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(source.readLong());
    }

    /** Writes a tag (or nothing, for null) in a compact tagged form. */
    public FriendlyByteBuf writeNbt(@Nullable Tag tag) {
        source.writeByte(tag == null ? Tag.TAG_END : tag.getId());
        if (tag instanceof ByteTag t) source.writeByte(t.value());
        else if (tag instanceof IntTag t) source.writeInt(t.value());
        else if (tag instanceof LongTag t) source.writeLong(t.value());
        else if (tag instanceof FloatTag t) source.writeFloat(t.value());
        else if (tag instanceof DoubleTag t) source.writeDouble(t.value());
        else if (tag instanceof StringTag t) writeUtf(t.value(), MAX_NBT_STRING);
        else if (tag instanceof IntArrayTag t) {
            writeVarInt(t.size());
            for (int value : t.getAsIntArray()) source.writeInt(value);
        } else if (tag instanceof ListTag t) {
            writeVarInt(t.size());
            t.forEach(this::writeNbt);
        } else if (tag instanceof CompoundTag t) {
            writeVarInt(t.size());
            for (String key : t.keySet()) {
                writeUtf(key, MAX_NBT_STRING);
                writeNbt(t.get(key));
            }
        } else if (tag != null) {
            throw new EncoderException("Unknown tag type " + tag.getId());
        }
        return this;
    }

    public @Nullable CompoundTag readNbt() {
        Tag tag = readTag(0);
        if (tag == null || tag instanceof CompoundTag) {
            return (CompoundTag) tag;
        }
        throw new DecoderException("Root tag must be a compound");
    }

    private @Nullable Tag readTag(int depth) {
        byte id = source.readByte();
        if (depth > 512) throw new DecoderException("NBT tag is too deeply nested");
        switch (id) {
            case Tag.TAG_END: return null;
            case Tag.TAG_BYTE: return ByteTag.valueOf(source.readByte());
            case Tag.TAG_INT: return IntTag.valueOf(source.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(source.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(source.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(source.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(readUtf(MAX_NBT_STRING));
            case Tag.TAG_INT_ARRAY: {
                int[] values = new int[readSize(4)];
                for (int i = 0; i < values.length; i++) values[i] = source.readInt();
                return new IntArrayTag(values);
            }
            case Tag.TAG_LIST: {
                ListTag list = new ListTag();
                for (int i = readSize(1); i > 0; i--) list.add(nonNull(readTag(depth + 1)));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (int i = readSize(2); i > 0; i--) compound.put(readUtf(MAX_NBT_STRING), nonNull(readTag(depth + 1)));
                return compound;
            }
            default: throw new DecoderException("Unknown NBT tag type " + id);
        }
    }

    private static Tag nonNull(@Nullable Tag tag) {
        if (tag == null) throw new DecoderException("Unexpected end tag");
        return tag;
    }

    // Rejects counts the remaining bytes could not hold, before anything is allocated.
    private int readSize(int minBytesEach) {
        int size = readVarInt();
        if (size < 0 || (long) size * minBytesEach > source.readableBytes()) throw new DecoderException("Invalid NBT size " + size);
        return size;
    }
}
