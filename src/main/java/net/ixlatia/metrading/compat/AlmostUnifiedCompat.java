package net.ixlatia.metrading.compat;

import net.ixlatia.metrading.compat.almostunified.AlmostUnifiedCompatImpl;
import net.ixlatia.metrading.platform.Platform;
import net.minecraft.world.item.ItemStack;

/** Optional AlmostUnified canonicalization API. Absent APIs leave outputs unchanged. */
public final class AlmostUnifiedCompat {
    public static final String MOD_ID = "almostunified";

    public static ItemStack canonicalizeTradeOutput(ItemStack output) {
        // Without Almost Unified the caller gets its own stack back.
        return output.isEmpty() || !isLoaded() ? output : AlmostUnifiedCompatImpl.canonicalizeTradeOutput(output);
    }

    public static boolean isLoaded() {
        return Platform.get().isModLoaded(MOD_ID);
    }

    private AlmostUnifiedCompat() {
    }
}
