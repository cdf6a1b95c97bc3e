/*
 * Swaps a trade output's item for Almost Unified's variant target when that runtime is loaded;
 * LosslessItemTransmutation decides whether the swap keeps count and components, else the input
 * comes back.
 */
package net.ixlatia.metrading.compat.almostunified;

import com.almostreliable.unified.api.AlmostUnified;

import net.minecraft.world.item.ItemStack;

public final class AlmostUnifiedCompatImpl {
    public static ItemStack canonicalizeTradeOutput(final ItemStack output) {
        final AlmostUnified almostUnified = AlmostUnified.INSTANCE;
        if (!almostUnified.isRuntimeLoaded()) return output;
        return LosslessItemTransmutation.apply(output, almostUnified.getVariantItemTarget(output.getItem()));
    }

    private AlmostUnifiedCompatImpl() {}
}
