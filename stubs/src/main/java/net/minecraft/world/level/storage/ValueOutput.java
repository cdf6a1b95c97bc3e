// Stand-in for Minecraft's ValueOutput: the writer entities and block entities save their data through, into a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/**
 * A concrete class here, whereas Minecraft's ValueOutput is an interface that TagValueOutput
 * implements; this one writes into the CompoundTag held in the package-visible output field.
 */
public class ValueOutput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    final CompoundTag output;

    ValueOutput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag output) {
        this.reporter = reporter;
        this.ops = ops;
        this.output = output;
    }

    public <T> void store(String key, Codec<T> codec, T value) {
        codec.encodeStart(ops, value).resultOrPartial(reporter::report).ifPresent(tag -> output.put(key, tag));
    }

    /** Writes the value's entries straight into this output. */
    public <T> void store(MapCodec<T> codec, T value) {
        codec.encode(value, ops, new LinkedHashMap<>()).resultOrPartial(reporter::report).ifPresent(entries -> entries.forEach(output::put));
    }

    public void putInt(String key, int value) {
        output.putInt(key, value);
    }

    public void putLong(String key, long value) {
        output.putLong(key, value);
    }

    public void putFloat(String key, float value) {
        output.putFloat(key, value);
    }

    public void putDouble(String key, double value) {
        output.putDouble(key, value);
    }

    public void putString(String key, String value) {
        output.putString(key, value);
    }

    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        output.put(key, child);
        return new ValueOutput(reporter, ops, child);
    }
}
