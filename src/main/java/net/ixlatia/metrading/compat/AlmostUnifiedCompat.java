package net.ixlatia.metrading.compat;

import net.minecraft.world.item.ItemStack;

/** Optional AlmostUnified canonicalization API. Absent APIs leave outputs unchanged. */
public final class AlmostUnifiedCompat {
    public static final String MOD_ID = "almostunified";

    public static ItemStack canonicalizeTradeOutput(ItemStack output) {
        // No canonicalization is applied; the output is returned unchanged in every case.
        return output.isEmpty() || !isLoaded() ? output : output;
    }

    /**
     * Always false, so canonicalizeTradeOutput has no loaded branch to reach and every caller gets
     * its own stack back.
     */
    public static boolean isLoaded() {
        return false;
    }

    private AlmostUnifiedCompat() {
    }
}
