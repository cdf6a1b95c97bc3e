/*
 * Places, pairs and opens Array Link blocks. Placement records the placing player as owner on the
 * block entity. Using the block with an Array Link card pairs the link with the card's bound
 * array, and using it empty-handed opens the linked target's remote screen through the trading
 * network. Both interactions first require the block entity's ownership check and report failures
 * on the action bar with the entity's diagnostic text. Breaking the block unlinks it, and a
 * server-only ticker periodically re-validates the target.
 */
package net.ixlatia.metrading.core;

import net.ixlatia.metrading.network.TradingNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public final class ArrayLinkBlock extends ModEntityBlock {
    public ArrayLinkBlock(BlockBehaviour.Properties properties) {
        super(properties, ArrayLinkBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ArrayLinkBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The owner is set only on the server and only for player placers; a block placed by any
        // other entity keeps a null owner, so mayUse refuses every player.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof ArrayLinkBlockEntity link) {
            link.setOwner(player);
        }
    }

    @Override
    protected Use useItem(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Any item other than the Array Link card returns PASS, leaving the interaction unhandled
        // here.
        if (!stack.is(ModContent.ARRAY_LINK_CARD.get())) return Use.PASS;
        // On the client the result is sided success without touching the block entity, so pairing
        // runs only on the server.
        if (!(player instanceof ServerPlayer serverPlayer)) return Use.SIDED_SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof ArrayLinkBlockEntity link) || !link.mayUse(serverPlayer)) {
            VersionCompat.actionBar(player, Component.translatable("message.metrading.array_link_denied"));
            return Use.FAIL;
        }
        // pair both stores the card's target and tries to resolve it, so the diagnostic shown next
        // describes this attempt's outcome.
        boolean paired = link.pair(stack, serverPlayer);
        VersionCompat.actionBar(player, Component.translatable(paired ? "message.metrading.array_link_paired"
                : "message.metrading.array_link_failed", link.diagnostic()));
        return paired ? Use.SUCCESS : Use.FAIL;
    }

    @Override
    protected Use useEmptyHand(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(player instanceof ServerPlayer serverPlayer)) return Use.SIDED_SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof ArrayLinkBlockEntity link) || !link.mayUse(serverPlayer)) {
            VersionCompat.actionBar(player, Component.translatable("message.metrading.array_link_denied"));
            return Use.FAIL;
        }
        // A false result means the screen could not be opened; the diagnostic then gives the
        // link's latest validation state.
        if (!TradingNetwork.openRemoteScreen(serverPlayer, link, hit.getDirection())) {
            VersionCompat.actionBar(player, Component.translatable("message.metrading.array_link_failed", link.diagnostic()));
            return Use.FAIL;
        }
        return Use.SUCCESS;
    }

    @Override
    protected boolean removing(BlockState state, Level level, BlockPos pos) {
        // Unlinking here releases any force-loaded chunk ticket held for this position before the
        // block goes away.
        if (level.getBlockEntity(pos) instanceof ArrayLinkBlockEntity link) {
            link.unlink();
        }
        return true;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client; on the server, createTickerHelper attaches serverTick
        // only when the type is the Array Link block entity type.
        return level.isClientSide() ? null : createTickerHelper(type, ModContent.ARRAY_LINK_BLOCK_ENTITY.get(),
                (tickLevel, tickPos, tickState, entity) -> ArrayLinkBlockEntity.serverTick(tickLevel, tickPos, tickState, entity));
    }
}
