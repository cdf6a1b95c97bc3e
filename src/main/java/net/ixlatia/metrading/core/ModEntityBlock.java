/*
 * Base for the mod's blocks that carry block entities. It turns a subclass's Use answer into a
 * vanilla InteractionResult and lets a subclass refuse its own removal. When removing returns
 * false on the server, beforeRemoval saves the block entity's full NBT under its dimension and
 * position. affectNeighborsAfterRemoval later takes that snapshot, sets the same state back and
 * loads the data into the new block entity. The snapshot is only found if beforeRemoval ran before
 * the removal callback for that exact position.
 */
package net.ixlatia.metrading.core;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.ixlatia.metrading.METrading;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public abstract class ModEntityBlock extends BaseEntityBlock {
	/**
	 * result maps SUCCESS and SIDED_SUCCESS to the same InteractionResult.SUCCESS.
	 */
	protected enum Use {
		PASS,
		FAIL,
		SUCCESS,
		SIDED_SUCCESS
	}

	protected ModEntityBlock(
			final BlockBehaviour.Properties properties,
			final Function<BlockBehaviour.Properties, ModEntityBlock> factory) {
		super(properties);
	}

	protected abstract Use useItem(
			ItemStack stack,
			BlockState state,
			Level level,
			BlockPos pos,
			Player player,
			InteractionHand hand,
			BlockHitResult hit);

	protected abstract Use useEmptyHand(
			BlockState state,
			Level level,
			BlockPos pos,
			Player player,
			BlockHitResult hit);

	/**
	 * Returning false refuses the removal, and the block is then put back after it is broken; the
	 * default allows every removal.
	 */
	protected boolean removing(final BlockState state, final Level level, final BlockPos pos) {
		return true;
	}

	@Override
	public RenderShape getRenderShape(final BlockState state) {
		return RenderShape.MODEL;
	}

	private static InteractionResult result(final Use use, final Level level) {
		return switch (use) {
			case PASS -> InteractionResult.PASS;
			case FAIL -> InteractionResult.FAIL;
			case SUCCESS -> InteractionResult.SUCCESS;
			case SIDED_SUCCESS -> InteractionResult.SUCCESS;
		};
	}

	@Override
	protected InteractionResult useItemOn(
			final ItemStack stack,
			final BlockState state,
			final Level level,
			final BlockPos pos,
			final Player player,
			final InteractionHand hand,
			final BlockHitResult hit) {
		final Use use = useItem(stack, state, level, pos, player, hand, hit);
		// PASS becomes TRY_WITH_EMPTY_HAND so the game goes on to useWithoutItem, and with it to
		// useEmptyHand; every other answer is mapped through result.
		return use == Use.PASS ? InteractionResult.TRY_WITH_EMPTY_HAND : result(use, level);
	}

	@Override
	protected InteractionResult useWithoutItem(
			final BlockState state,
			final Level level,
			final BlockPos pos,
			final Player player,
			final BlockHitResult hit) {
		return result(useEmptyHand(state, level, pos, player, hit), level);
	}

	/**
	 * This map is static and shared by every subclass and every level. The dimension is part of
	 * the key, so equal positions in different dimensions do not collide.
	 */
	private static final Map<GlobalPos, CompoundTag> REFUSED = new HashMap<>();

	static void beforeRemoval(final ModBlockEntity blockEntity, final BlockState state) {
		final Level level = blockEntity.getLevel();
		// Only server-side removals of a ModEntityBlock are checked; the client and other blocks
		// never add a snapshot.
		if (level == null || level.isClientSide() || !(state.getBlock() instanceof ModEntityBlock block)) {
			return;
		}
		final BlockPos pos = blockEntity.getBlockPos();
		if (!block.removing(state, level, pos)) {
			// immutable() copies a possibly mutable BlockPos, so the HashMap key cannot change
			// after it is inserted.
			REFUSED.put(GlobalPos.of(level.dimension(), pos.immutable()), blockEntity.saveWithFullMetadata(level.registryAccess()));
		}
	}

	@Override
	protected void affectNeighborsAfterRemoval(
			final BlockState state,
			final ServerLevel level,
			final BlockPos pos,
			final boolean moved) {
		// remove consumes the snapshot, so it is restored at most once; with no snapshot, normal
		// neighbour updates run.
		final CompoundTag refused = REFUSED.remove(GlobalPos.of(level.dimension(), pos));
		if (refused == null) {
			super.affectNeighborsAfterRemoval(state, level, pos, moved);
			return;
		}
		// If the block cannot be set again or no block entity appears, the snapshot is logged and
		// dropped, since it has already left the map.
		if (!level.setBlock(pos, state, Block.UPDATE_ALL) || level.getBlockEntity(pos) == null) {
			METrading.LOGGER.error("Failed to restore {} at {} after its removal was refused: {}", this, pos, refused);
			return;
		}
		final BlockEntity restored = level.getBlockEntity(pos);
		// The saved tag is read back through VersionCompat.input, and setChanged marks the
		// restored data to be saved.
		restored.loadWithComponents(VersionCompat.input(refused, level.registryAccess()));
		restored.setChanged();
	}
}
