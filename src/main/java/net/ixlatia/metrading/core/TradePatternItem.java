package net.ixlatia.metrading.core;

import net.minecraft.world.item.Item;

/**
 * The Trade Pattern. Blank, it is used on a T2 or T3 machine, which writes the pattern data onto
 * it (TradeInterfaceBlock, TradingArrayBlock); TradePatternDetails decodes that data.
 */
public final class TradePatternItem extends Item {
    public TradePatternItem(Item.Properties properties) {
        super(properties);
    }
}
