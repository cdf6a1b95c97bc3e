package net.ixlatia.metrading.core;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the mod's block entities. Subclasses read and write a plain compound, whose keys stand at
 * the top level of the block entity's saved data.
 */
public abstract class ModBlockEntity extends BlockEntity {
    /** Every key of the saved data, taken as one compound. */
    private static final MapCodec<CompoundTag> DATA = MapCodec.assumeMapUnsafe(CompoundTag.CODEC);

    protected ModBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected abstract void readData(CompoundTag tag, HolderLookup.@Nullable Provider registries);

    protected abstract void writeData(CompoundTag tag, HolderLookup.@Nullable Provider registries);

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        readData(input.read(DATA).orElseGet(CompoundTag::new), input.lookup());
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        writeData(tag, level != null ? level.registryAccess() : null);
        output.store(DATA, tag);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // The block may refuse its removal; it needs the data before the entity is gone.
        ModEntityBlock.beforeRemoval(this, state);
        super.preRemoveSideEffects(pos, state);
    }
}
