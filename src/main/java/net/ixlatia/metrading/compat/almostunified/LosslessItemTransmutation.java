/*
 * Copies a stack under a new item type and accepts the copy only when nothing else about the stack
 * changed, falling back to the untouched input otherwise.
 */
package net.ixlatia.metrading.compat.almostunified;

import net.ixlatia.metrading.METrading;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/** Replaces only the item identity of a safe result. */
final class LosslessItemTransmutation {
    static ItemStack apply(final ItemStack output, @Nullable final Item target) {
        // Empty input, a null target or the current item needs no work, so the original stack is
        // returned as it is.
        if (output.isEmpty() || target == null || target == output.getItem()) return output;
        // Never fold distinct enchanted-book semantics into another item, including another book type.
        if (output.is(Items.ENCHANTED_BOOK) || target == Items.ENCHANTED_BOOK || output.has(DataComponents.STORED_ENCHANTMENTS)) return output;

        final ItemStack result = output.transmuteCopy(target);
        // Any difference in item, count, components or patch counts as lossy, and so does a count
        // above the new item's stack limit; for example, 7 ingots copied onto an item with a
        // maximum of 1 are rejected.
        if (result.isEmpty()
                || result.getItem() != target
                || result.getCount() != output.getCount()
                || result.getCount() > result.getMaxStackSize()
                || !result.getComponents().equals(output.getComponents())
                || !result.getComponentsPatch().equals(output.getComponentsPatch())) {
            METrading.LOGGER.warn("Rejected lossy Almost Unified trade output replacement {} -> {}", output.getItem(), target);
            return output;
        }
        return result;
    }

    private LosslessItemTransmutation() {}
}
