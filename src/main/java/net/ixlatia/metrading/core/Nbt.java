package net.ixlatia.metrading.core;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Typed reads with the defaults the saved data relies on: a missing or wrongly typed key reads as
 * 0, false, "", or an empty compound or list.
 */
public final class Nbt {
    public static boolean has(CompoundTag tag, String key, int type) {
        Tag value = tag.get(key);
        return value != null && value.getId() == type;
    }

    public static boolean getBoolean(CompoundTag tag, String key) {
        return tag.getBooleanOr(key, false);
    }

    public static int getInt(CompoundTag tag, String key) {
        return tag.getIntOr(key, 0);
    }

    public static long getLong(CompoundTag tag, String key) {
        return tag.getLongOr(key, 0L);
    }

    public static String getString(CompoundTag tag, String key) {
        return tag.getStringOr(key, "");
    }

    /** The stored compound itself, so callers may edit it in place; a new empty one when absent. */
    public static CompoundTag getCompound(CompoundTag tag, String key) {
        return tag.getCompoundOrEmpty(key);
    }

    public static CompoundTag getCompound(ListTag list, int index) {
        return list.getCompoundOrEmpty(index);
    }

    public static ListTag getList(CompoundTag tag, String key) {
        return tag.getListOrEmpty(key);
    }

    /** A copy, or null when the key holds no compound. */
    public static @Nullable CompoundTag copyCompound(CompoundTag tag, String key) {
        return tag.getCompound(key).map(CompoundTag::copy).orElse(null);
    }

    /** UUIDs are stored as four ints, most significant first. */
    public static void putUUID(CompoundTag tag, String key, UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        tag.put(key, new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public static @Nullable UUID getUUID(CompoundTag tag, String key) {
        int[] ints = tag.getIntArray(key).orElse(null);
        if (ints == null || ints.length != 4) return null;
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    private Nbt() {}
}
