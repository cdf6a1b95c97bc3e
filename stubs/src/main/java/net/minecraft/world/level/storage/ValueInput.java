// Stand-in for Minecraft's ValueInput: the reader entities and block entities load their data from, over a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;

/**
 * A concrete class here, whereas Minecraft's ValueInput is an interface that TagValueInput
 * implements; this one always reads from a CompoundTag through registry-aware ops.
 */
public class ValueInput {
    private final ProblemReporter reporter;
    private final RegistryOps<Tag> ops;
    private final CompoundTag input;

    ValueInput(ProblemReporter reporter, RegistryOps<Tag> ops, CompoundTag input) {
        this.reporter = reporter;
        this.ops = ops;
        this.input = input;
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        return tag == null ? Optional.empty() : codec.parse(ops, tag).resultOrPartial(reporter::report);
    }

    /** Reads a value from this input's own entries. */
    public <T> Optional<T> read(MapCodec<T> codec) {
        return codec.decode(ops, ops.getMap(input)).resultOrPartial(reporter::report);
    }

    public Optional<ValueInput> child(String key) {
        return input.getCompound(key).map(tag -> new ValueInput(reporter, ops, tag));
    }

    public int getIntOr(String key, int fallback) {
        return input.getIntOr(key, fallback);
    }

    public long getLongOr(String key, long fallback) {
        return input.getLongOr(key, fallback);
    }

    public float getFloatOr(String key, float fallback) {
        return input.getFloatOr(key, fallback);
    }

    public double getDoubleOr(String key, double fallback) {
        return input.getDoubleOr(key, fallback);
    }

    public Optional<String> getString(String key) {
        return input.getString(key);
    }

    public HolderLookup.Provider lookup() {
        return ops.registries();
    }
}
