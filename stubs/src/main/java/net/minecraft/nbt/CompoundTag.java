// Stand-in for Minecraft's CompoundTag: an in-memory NBT compound.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public final class CompoundTag implements Tag {
    /**
     * Works only with NBT-based ops in this stub; the game's codec converts through Dynamic, so it
     * can also read and write other formats such as JSON.
     */
    public static final Codec<CompoundTag> CODEC = NbtOps.codec((ops, tag) -> tag.copy(), (ops, tag) -> ((CompoundTag) tag).copy());

    /**
     * Keeps entries in insertion order in this stub; the game's compound stores them in a HashMap,
     * so there its key order follows hashing, not insertion.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public @Nullable Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void putBoolean(String key, boolean value) {
        put(key, new NumericTag(TAG_BYTE, (byte) (value ? 1 : 0)));
    }

    public void putInt(String key, int value) {
        put(key, new NumericTag(TAG_INT, value));
    }

    public void putLong(String key, long value) {
        put(key, new NumericTag(TAG_LONG, value));
    }

    public void putFloat(String key, float value) {
        put(key, new NumericTag(TAG_FLOAT, value));
    }

    public void putDouble(String key, double value) {
        put(key, new NumericTag(TAG_DOUBLE, value));
    }

    public void putString(String key, String value) {
        put(key, new StringTag(value));
    }

    public @Nullable Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    private <N> N number(String key, Function<Number, N> read, N fallback) {
        return tags.get(key) instanceof NumericTag tag ? read.apply(tag.box()) : fallback;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return number(key, number -> number.byteValue() != 0, fallback);
    }

    public int getIntOr(String key, int fallback) {
        return number(key, Number::intValue, fallback);
    }

    public long getLongOr(String key, long fallback) {
        return number(key, Number::longValue, fallback);
    }

    public float getFloatOr(String key, float fallback) {
        return number(key, Number::floatValue, fallback);
    }

    public double getDoubleOr(String key, double fallback) {
        return number(key, Number::doubleValue, fallback);
    }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag tag ? Optional.of(tag.value()) : Optional.empty();
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag tag ? Optional.of(tag.getAsIntArray()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
    }

    /** The stored compound itself, so edits reach this tag; a detached empty one when absent. */
    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public ListTag getListOrEmpty(String key) {
        return tags.get(key) instanceof ListTag tag ? tag : new ListTag();
    }

    /** Copies every entry of {@code other} into this tag, merging nested compounds key by key. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> entry : other.tags.entrySet()) {
            if (entry.getValue() instanceof CompoundTag nested && tags.get(entry.getKey()) instanceof CompoundTag mine) {
                mine.merge(nested);
            } else {
                tags.put(entry.getKey(), entry.getValue().copy());
            }
        }
        return this;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    /**
     * Prints keys bare and numbers without type suffixes in this stub, unlike the game's SNBT
     * text, which adds suffixes such as b, L, f and d and quotes keys that need it.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        tags.forEach((key, tag) -> out.append(out.length() > 1 ? "," : "").append(key).append(':').append(tag));
        return out.append('}').toString();
    }
}
