// Stand-in for Minecraft's FriendlyByteBuf: game-specific reads and writes over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Wraps the buffer in this stub instead of extending ByteBuf as the game's class does, so only the
 * methods shown here can be called on it.
 */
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
            if ((next & 0x80) == 0) return value;
        }
        throw new DecoderException(maxBytes == 5 ? "VarInt too big" : "VarLong too big");
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (value.length() > maxLength) throw new EncoderException("String too long");
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3) throw new DecoderException("Bad string length " + length);
        String value = source.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (value.length() > maxLength) throw new DecoderException("String too long");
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

    /** Writes the tag with its type; numbers go as their text, which reads back exactly. */
    public FriendlyByteBuf writeNbt(Tag tag) {
        // This layout is not the game's binary NBT, which ends a compound with an end tag and
        // writes numbers as fixed-width binary; here a compound carries an entry count and numbers
        // go as text, so only this class reads it back.
        writeByte(tag.getId());
        if (tag instanceof CompoundTag compound) {
            writeVarInt(compound.size());
            compound.keySet().forEach(key -> writeUtf(key, MAX_NBT_STRING).writeNbt(compound.get(key)));
        } else if (tag instanceof ListTag list) {
            writeVarInt(list.size());
            list.forEach(this::writeNbt);
        } else if (tag instanceof IntArrayTag array) {
            writeVarInt(array.getAsIntArray().length);
            for (int value : array.getAsIntArray()) writeVarInt(value);
        } else {
            writeUtf(tag instanceof StringTag string ? string.value() : tag.toString(), MAX_NBT_STRING);
        }
        return this;
    }

    public Tag readNbt() {
        byte id = (byte) readUnsignedByte();
        switch (id) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (int i = readVarInt(); i > 0; i--) compound.put(readUtf(MAX_NBT_STRING), readNbt());
                return compound;
            }
            case Tag.TAG_LIST -> {
                ListTag list = new ListTag();
                for (int i = readVarInt(); i > 0; i--) list.add(readNbt());
                return list;
            }
            case Tag.TAG_INT_ARRAY -> {
                return new IntArrayTag(IntStream.range(0, readVarInt()).map(i -> readVarInt()).toArray());
            }
            default -> {
                String text = readUtf(MAX_NBT_STRING);
                return switch (id) {
                    case Tag.TAG_STRING -> new StringTag(text);
                    case Tag.TAG_BYTE -> new NumericTag(id, Byte.valueOf(text));
                    case Tag.TAG_INT -> new NumericTag(id, Integer.valueOf(text));
                    case Tag.TAG_LONG -> new NumericTag(id, Long.valueOf(text));
                    case Tag.TAG_FLOAT -> new NumericTag(id, Float.valueOf(text));
                    case Tag.TAG_DOUBLE -> new NumericTag(id, Double.valueOf(text));
                    default -> throw new DecoderException("Unknown NBT tag type " + id);
                };
            }
        }
    }
}
