// Stand-in for Minecraft's TagValueInput: makes a ValueInput that reads from a CompoundTag.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;

public final class TagValueInput {
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        return new ValueInput(reporter, RegistryOps.create(NbtOps.INSTANCE, registries), tag);
    }
}
