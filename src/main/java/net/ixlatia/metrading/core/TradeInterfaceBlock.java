/*
 * Block for the trading machine: it creates a TradingBlockEntity, records a placing player as
 * owner on the server, and routes clicks to that entity. A held trade pattern is swapped for one
 * the machine encodes from its selected offer. A villager carrier or a supported villager item
 * hands its villager to an empty machine. An empty-hand click releases the villager when sneaking,
 * and otherwise opens the trading screen or sends a status message. The removal hook and the
 * server-only ticker also delegate to the block entity.
 */
package net.ixlatia.metrading.core;

import java.util.Optional;

import net.ixlatia.metrading.compat.EasyVillagersCompat;
import net.ixlatia.metrading.network.TradingNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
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

public final class TradeInterfaceBlock extends ModEntityBlock {
    public TradeInterfaceBlock(BlockBehaviour.Properties properties) {
        super(properties, TradeInterfaceBlock::new);
    }

    @Nullable @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new TradingBlockEntity(pos, state); }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The owner is set only on the server and only for players, so a non-player placer leaves
        // the machine without an owner.
        if (!level.isClientSide() && placer instanceof Player player && level.getBlockEntity(pos) instanceof TradingBlockEntity machine) machine.setOwner(player);
    }

    @Override
    protected Use useItem(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Computed once because it decides both whether the item is handled at all and which
        // admission branch runs later.
        boolean easyVillager = EasyVillagersCompat.isVillagerItem(stack);
        // Items other than trade patterns, carrier items and supported villager items are not
        // handled here and return PASS.
        if (!stack.is(ModContent.TRADE_PATTERN.get()) && !(stack.getItem() instanceof VillagerCarrierItem) && !easyVillager) return Use.PASS;
        // Both the interaction permission and the item-use permission for the clicked face must
        // hold before the block entity is consulted.
        if (!VersionCompat.mayInteract(player, level, pos) || !player.mayUseItemAt(pos, hit.getDirection(), stack)) return Use.FAIL;
        if (!(level.getBlockEntity(pos) instanceof TradingBlockEntity machine)) return Use.FAIL;
        if (stack.is(ModContent.TRADE_PATTERN.get())) {
            if (!machine.supportsPatterns()) {
                // Messages are sent only on the server so the player sees each one once, while
                // both sides still return FAIL.
                if (!level.isClientSide()) VersionCompat.actionBar(player, Component.translatable("message.metrading.pattern_requires_t2"));
                return Use.FAIL;
            }
            if (!level.isClientSide()) {
                // An empty encoded stack means encoding failed, and the held pattern is left
                // untouched.
                ItemStack encoded = machine.encodeSelectedPattern();
                if (encoded.isEmpty()) { VersionCompat.actionBar(player, Component.translatable("message.metrading.pattern_encode_failed")); return Use.FAIL; }
                player.setItemInHand(hand, encoded);
                VersionCompat.actionBar(player, Component.translatable("message.metrading.pattern_encoded"));
            }
            // The client reports success without encoding; the new stack reaches the hand only
            // through the server branch.
            return Use.SIDED_SUCCESS;
        }
        // A machine holds at most one villager, so an occupied machine refuses any villager item
        // on both sides without a message.
        if (machine.hasVillager()) return Use.FAIL;
        if (easyVillager) {
            if (!level.isClientSide()) {
                Optional<CompoundTag> data = EasyVillagersCompat.readVillager(stack, level);
                if (data.isEmpty() || !machine.houseVillager(data.get())) { VersionCompat.actionBar(player, Component.translatable("message.metrading.villager_admission_rejected")); return Use.FAIL; }
                // The item is consumed only after houseVillager accepted the data, so a rejected
                // or unreadable villager stays in the item.
                EasyVillagersCompat.consume(stack);
                VersionCompat.actionBar(player, Component.translatable("message.metrading.housed"));
            }
            return Use.SIDED_SUCCESS;
        }
        CompoundTag data = StackData.VILLAGER.read(stack);
        // A carrier with no stored villager fails on both sides before any message is sent.
        if (data == null) return Use.FAIL;
        if (!level.isClientSide()) {
            if (!machine.houseVillager(data)) { VersionCompat.actionBar(player, Component.translatable("message.metrading.villager_admission_rejected")); return Use.FAIL; }
            // Only the villager data is stripped, after housing succeeded; the carrier item itself
            // stays in the hand.
            StackData.VILLAGER.remove(stack);
            VersionCompat.actionBar(player, Component.translatable("message.metrading.housed"));
        }
        return Use.SIDED_SUCCESS;
    }

    @Override
    protected Use useEmptyHand(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The main-hand item is read only to feed the mayUseItemAt check.
        ItemStack held = player.getMainHandItem();
        if (!VersionCompat.mayInteract(player, level, pos) || !player.mayUseItemAt(pos, hit.getDirection(), held)) return Use.FAIL;
        // Unlike useItem, a missing trading entity returns PASS here rather than FAIL.
        if (!(level.getBlockEntity(pos) instanceof TradingBlockEntity machine)) return Use.PASS;
        if (!level.isClientSide()) {
            // Sneaking releases the villager; otherwise a server player gets the screen, and if
            // openScreen returns false the machine status is sent as a chat message.
            if (player.isShiftKeyDown()) machine.releaseVillager(player);
            else if (player instanceof ServerPlayer serverPlayer && !TradingNetwork.openScreen(serverPlayer, pos, hit.getDirection())) player.sendSystemMessage(machine.status());
        }
        return Use.SIDED_SUCCESS;
    }

    /**
     * The client and positions without a trading entity always report true; on the server the
     * result of evacuateForRemoval decides.
     */
    @Override protected boolean removing(BlockState state, Level level, BlockPos pos) { return level.isClientSide() || !(level.getBlockEntity(pos) instanceof TradingBlockEntity machine) || machine.evacuateForRemoval(); }

    @Nullable @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker exists on the client, and createTickerHelper yields one only when the
        // requested type is the trading block entity type.
        return level.isClientSide() ? null : createTickerHelper(type, ModContent.TRADING_BLOCK_ENTITY.get(), (lvl, pos, blockState, blockEntity) -> TradingMachineBlockEntity.serverTick(lvl, pos, blockState, blockEntity));
    }
}
