package net.ixlatia.metrading.compat;

import java.util.Optional;

import net.ixlatia.metrading.compat.easyvillagers.EasyVillagersCompatImpl;
import net.ixlatia.metrading.platform.Platform;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Optional Easy Villagers integration. Without the mod no item is a villager item, and the
 * implementation class, which names its ids, is never touched.
 */
public final class EasyVillagersCompat {
    public static final String MOD_ID = "easy_villagers";

    public static boolean isVillagerItem(ItemStack stack) {
        return isLoaded() && EasyVillagersCompatImpl.isVillagerItem(stack);
    }

    public static Optional<CompoundTag> readVillager(ItemStack stack, Level level) {
        return isLoaded() ? EasyVillagersCompatImpl.readVillager(stack, level) : Optional.empty();
    }

    public static void consume(ItemStack stack) {
        if (isLoaded()) EasyVillagersCompatImpl.consume(stack);
    }

    public static boolean isLoaded() {
        return Platform.get().isModLoaded(MOD_ID);
    }

    private EasyVillagersCompat() {
    }
}
