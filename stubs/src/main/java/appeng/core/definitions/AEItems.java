// Stand-in for AE2's AEItems: item definitions, resolved by id once the items are registered.
package appeng.core.definitions;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class AEItems {
    public static final ItemDefinition ITEM_CELL_64K = new ItemDefinition("item_storage_cell_64k");
    public static final ItemDefinition PROCESSING_PATTERN = new ItemDefinition("processing_pattern");

    public record ItemDefinition(String path) {
        public Item asItem() {
            // Looked up by id on each call, throwing if nothing is registered; AE2's definition
            // holds its item.
            return BuiltInRegistries.ITEM.getOptional(Identifier.fromNamespaceAndPath("ae2", path)).orElseThrow();
        }

        public ItemStack stack() {
            return new ItemStack(asItem());
        }
    }
}
