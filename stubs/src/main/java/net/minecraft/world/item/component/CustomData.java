// Stand-in for Minecraft's CustomData: a compound tag carried as an item component, never edited in place.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record CustomData(CompoundTag tag) {
    public static final Codec<CustomData> CODEC = NbtOps.codec((ops, data) -> data.tag.copy(), (ops, tag) -> new CustomData(((CompoundTag) tag).copy()));
    public static final StreamCodec<FriendlyByteBuf, CustomData> STREAM_CODEC = StreamCodec.of(
            (buffer, data) -> buffer.writeNbt(data.tag), buffer -> new CustomData((CompoundTag) buffer.readNbt()));

    /** Keeps a copy, so later edits to {@code tag} do not reach the component. */
    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    @Override
    public String toString() {
        return tag.toString();
    }
}
