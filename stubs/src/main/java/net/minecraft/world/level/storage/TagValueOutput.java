// Stand-in for Minecraft's TagValueOutput: a ValueOutput that writes into a new CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;

public final class TagValueOutput extends ValueOutput {
    private TagValueOutput(ProblemReporter reporter, DynamicOps<Tag> ops) {
        super(reporter, ops, new CompoundTag());
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        return new TagValueOutput(reporter, RegistryOps.create(NbtOps.INSTANCE, registries));
    }

    public static TagValueOutput createWithoutContext(ProblemReporter reporter) {
        return new TagValueOutput(reporter, NbtOps.INSTANCE);
    }

    /** The tag written so far (not a copy). */
    public CompoundTag buildResult() {
        return output;
    }
}
