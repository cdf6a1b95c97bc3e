// Stand-in for NeoForge's BlockCapability: a named interface that block entities may provide, found by position.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

public final class BlockCapability<T, C> {
    // Filled by RegisterCapabilitiesEvent.
    private final Map<BlockEntityType<?>, ICapabilityProvider<?, C, T>> providers = new HashMap<>();

    /** A capability asked for with the side of the block it is reached from; known by this object, not by name. */
    public static <T> BlockCapability<T, Direction> createSided(Identifier name, Class<T> typeClass) {
        return new BlockCapability<>();
    }

    <BE extends BlockEntity> void register(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        providers.put(type, provider);
    }

    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    public T getCapability(Level level, BlockPos pos, @Nullable C context) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return null;
        ICapabilityProvider provider = providers.get(blockEntity.getType());
        return provider == null ? null : (T) provider.getCapability(blockEntity, context);
    }
}
