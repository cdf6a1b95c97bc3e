package net.ixlatia.metrading.compat;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Optional Easy Villagers integration; recognizes no villager items and reads nothing. */
public final class EasyVillagersCompat {
    public static final String MOD_ID = "easy_villagers";

    /**
     * Always false for any stack, including empty ones, so no item is treated as a villager.
     */
    public static boolean isVillagerItem(ItemStack stack) {
        return false;
    }

    public static Optional<CompoundTag> readVillager(ItemStack stack, Level level) {
        return Optional.empty();
    }

    /**
     * Intentionally does nothing; the passed stack is left exactly as it was.
     */
    public static void consume(ItemStack stack) {
    }

    public static boolean isLoaded() {
        return false;
    }

    private EasyVillagersCompat() {
    }
}
