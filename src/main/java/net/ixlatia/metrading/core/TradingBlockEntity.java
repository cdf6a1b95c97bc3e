/*
 * A single-slot trading machine with 2.0 idle power and automation CONTINUOUS at start. Its one
 * slot reads and writes directly in the entity's root tag, next to the base class keys. Whether it
 * offers patterns depends on the block it sits in, and on removal its villager is released.
 */
package net.ixlatia.metrading.core;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public final class TradingBlockEntity extends TradingMachineBlockEntity {
    public TradingBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModContent.TRADING_BLOCK_ENTITY.get(), pos, state, 1, 2.0d, AutomationMode.CONTINUOUS);
    }

    @Override
    public boolean supportsPatterns() {
        // Only the auto trade interface block supports patterns. On any other block the base class
        // publishes no patterns, rejects pushes, reports busy and refuses pattern toggles.
        return getBlockState().is(ModContent.AUTO_TRADE_INTERFACE.get());
    }

    @Override
    String describeSlot(final int slot) {
        return "ME Trade Interface";
    }

    @Override
    public Component status() {
        return Component.literal("ME Trading Terminal: network=" + networkActive()
                + ", " + slot(0).statusFields());
    }

    @Override
    protected boolean releaseVillagersOnRemoval() {
        // True makes evacuateForRemoval pass true to the slot's evacuate, unlike the trading
        // array.
        return true;
    }

    @Override
    protected Component releasedMessage(final int slot) {
        return Component.translatable("message.metrading.released");
    }

    @Override
    protected void loadSlots(final CompoundTag tag, final HolderLookup.Provider registries) {
        // The slot keys share the root tag with "ae_node", "terminal_id", "mode" and
        // "stock_target" written by the base class.
        slot(0).load(tag, registries, defaultMode(), defaultStockTarget());
    }

    @Override
    protected void saveSlots(final CompoundTag tag, final HolderLookup.Provider registries) {
        slot(0).save(tag, registries);
        // Once the slot has written "pattern_enabled", that flag is copied under
        // "patterns_enabled" as well, so both keys carry the same boolean.
        tag.putBoolean("patterns_enabled", Nbt.getBoolean(tag, "pattern_enabled"));
    }
}
