/*
 * Defines the trading-array block. It creates a TradingArrayBlockEntity, records the placing
 * player as owner, and turns right-clicks into link-card binding, pattern encoding or housing a
 * villager from a carrier or an Easy Villagers item. An empty-hand click opens the trading screen
 * on the server, and sends the array's status text as a chat message when the screen cannot open.
 * Before removal, the block entity is asked to evacuate, and ticking happens only on the server.
 */
package net.ixlatia.metrading.core;

import net.ixlatia.metrading.compat.EasyVillagersCompat;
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

/** Houses villagers and opens the trading screen. */
public final class TradingArrayBlock extends ModEntityBlock {
    public TradingArrayBlock(BlockBehaviour.Properties props) {
        super(props, TradingArrayBlock::new);
    }

    @Override public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TradingArrayBlockEntity(pos, state);
    }

    /**
     * Ownership is recorded only on the server and only when a player places the block.
     */
    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        if (!level.isClientSide() && by instanceof Player player && level.getBlockEntity(pos) instanceof TradingArrayBlockEntity array) {
            array.setOwner(player);
        }
    }

    /**
     * Only link cards, trade patterns, villager carriers and Easy Villagers items are handled; any
     * other held item returns PASS.
     */
    @Override protected Use useItem(ItemStack held, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        boolean easyVillager = EasyVillagersCompat.isVillagerItem(held);
        if (!held.is(ModContent.ARRAY_LINK_CARD.get()) && !held.is(ModContent.TRADE_PATTERN.get())
                && !(held.getItem() instanceof VillagerCarrierItem) && !easyVillager) return Use.PASS;
        // Interaction and item-use permission are checked before any action, so a denied player
        // gets FAIL without side effects.
        if (!VersionCompat.mayInteract(player, level, pos)
                || !player.mayUseItemAt(pos, hit.getDirection(), held)) {
            return Use.FAIL;
        }
        var blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof TradingArrayBlockEntity array)) return Use.FAIL;
        if (held.is(ModContent.ARRAY_LINK_CARD.get())) {
            // Binding runs only on the server with a ServerPlayer; the client just returns
            // SIDED_SUCCESS.
            if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
                boolean bound = ArrayLinkCardItem.bind(held, serverPlayer, array);
                VersionCompat.actionBar(player, Component.translatable(
                        bound ? "message.metrading.array_link_card_bound" : "message.metrading.array_link_denied"));
                return bound ? Use.SUCCESS : Use.FAIL;
            }
            return Use.SIDED_SUCCESS;
        }
        if (held.is(ModContent.TRADE_PATTERN.get())) {
            if (!level.isClientSide()) {
                // An empty result means no pattern could be encoded for the current selection. The
                // held pattern is then kept and the use fails.
                var encoded = array.encodeSelectedPattern();
                if (encoded.isEmpty()) {
                    VersionCompat.actionBar(player, Component.translatable("message.metrading.pattern_encode_failed"));
                    return Use.FAIL;
                }
                player.setItemInHand(hand, encoded);
                VersionCompat.actionBar(player, Component.translatable("message.metrading.pattern_encoded"));
            }
            return Use.SIDED_SUCCESS;
        }
        // The capacity check comes before either housing path, so a full array rejects carriers
        // and Easy Villagers items alike.
        if (array.occupiedSlots() >= TradingArrayBlockEntity.SLOT_COUNT) return Use.FAIL;
        if (easyVillager) {
            if (!level.isClientSide()) {
                var source = EasyVillagersCompat.readVillager(held, level);
                if (source.isEmpty() || !array.houseVillager(source.get())) {
                    VersionCompat.actionBar(player, Component.translatable("message.metrading.villager_admission_rejected"));
                    return Use.FAIL;
                }
                // The item is consumed only after houseVillager succeeds, so a rejected admission
                // keeps the villager in the player's item.
                EasyVillagersCompat.consume(held);
                VersionCompat.actionBar(player, Component.translatable("message.metrading.array_housed"));
            }
            return Use.SIDED_SUCCESS;
        }
        var data = StackData.VILLAGER.read(held);
        // A carrier with no villager data fails on both client and server.
        if (data == null) return Use.FAIL;
        if (!level.isClientSide()) {
            if (!array.houseVillager(data)) {
                VersionCompat.actionBar(player, Component.translatable("message.metrading.villager_admission_rejected"));
                return Use.FAIL;
            }
            // Villager data is removed from the carrier only after the array has accepted it.
            StackData.VILLAGER.remove(held);
            VersionCompat.actionBar(player, Component.translatable("message.metrading.array_housed"));
        }
        return Use.SIDED_SUCCESS;
    }

    @Override protected Use useEmptyHand(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The main-hand item is used only for the item-use permission check here.
        var held = player.getMainHandItem();
        if (!VersionCompat.mayInteract(player, level, pos)
                || !player.mayUseItemAt(pos, hit.getDirection(), held)) {
            return Use.FAIL;
        }
        if (!(level.getBlockEntity(pos) instanceof TradingArrayBlockEntity array)) return Use.PASS;
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && !TradingNetwork.openScreen(serverPlayer, pos, hit.getDirection())) {
            player.sendSystemMessage(array.status());
        }
        return Use.SIDED_SUCCESS;
    }

    @Override protected boolean removing(BlockState state, Level level, BlockPos pos) {
        // Client calls and positions without an array entity return true; on the server an array
        // defers to evacuateForRemoval.
        return level.isClientSide()
                || !(level.getBlockEntity(pos) instanceof TradingArrayBlockEntity array)
                || array.evacuateForRemoval();
    }

    @Override public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker; on the server, each tick is passed to
        // TradingMachineBlockEntity.serverTick.
        return level.isClientSide() ? null : createTickerHelper(type,
                ModContent.TRADING_ARRAY_BLOCK_ENTITY.get(),
                (l, p, s, b) -> TradingMachineBlockEntity.serverTick(l, p, s, b));
    }
}
