// Stand-in for Minecraft's Level: an in-memory world of blocks, block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    /** Only non-air blocks are stored; a missing position reads as air. */
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public abstract RegistryAccess registryAccess();

    public long getGameTime() {
        return gameTime;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        // Heights are fixed to -64 through 319 here, where Minecraft reads the build limits from
        // the dimension.
        return pos.getY() >= -64 && pos.getY() < 320
                && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    public abstract boolean hasChunkAt(BlockPos pos);

    public BlockState getBlockState(BlockPos pos) {
        // Positions outside the height range read as plain air here, unlike Minecraft, which
        // returns void air there.
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** The block entities in placement order, for ticking. */
    protected List<BlockEntity> blockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    /**
     * Replaces the block. On the server the old block entity gets preRemoveSideEffects before it
     * is removed, and the old block gets affectNeighborsAfterRemoval once the new state is in;
     * the new block's entity is created with this level.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored in this stub: no neighbour updates, client sync or onPlace follow,
        // whatever they say, unlike Minecraft.
        if (!isInWorldBounds(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        boolean blockChanged = old.getBlock() != state.getBlock();
        BlockEntity oldEntity = blockEntities.get(pos);
        if (oldEntity != null && blockChanged) {
            if (!clientSide) oldEntity.preRemoveSideEffects(pos, old);
            blockEntities.remove(pos);
            oldEntity.setRemoved();
        }
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        BlockEntity current = blockEntities.get(pos);
        if (current != null) {
            current.setBlockState(state);
        } else if (state.getBlock() instanceof BaseEntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) setBlockEntity(created);
        }
        if (blockChanged && !clientSide && this instanceof ServerLevel server) {
            old.affectNeighborsAfterRemoval(server, pos, false);
        }
        return true;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockEntity previous = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (previous != null && previous != blockEntity) previous.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entity.level() != this || entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    protected void removeDiscardedEntities() {
        entities.removeIf(Entity::isRemoved);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return entities.stream().filter(entity -> !entity.isRemoved() && type.isInstance(entity) && entity.getBoundingBox().intersects(box))
                .map(type::cast).filter(filter).toList();
    }
}
