// Stand-in for Minecraft's Items: the vanilla items the mod names, registered under minecraft: ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {
    public static final Item AIR = register("air", 64);
    /**
     * In Minecraft the barrel and the other block items here are BlockItems with block. names; in
     * this stub each is a plain Item with an item. name that places nothing.
     */
    public static final Item BARREL = register("barrel", 64);
    public static final Item BLAST_FURNACE = register("blast_furnace", 64);
    public static final Item BREAD = register("bread", 64);
    public static final Item BREWING_STAND = register("brewing_stand", 64);
    public static final Item CARTOGRAPHY_TABLE = register("cartography_table", 64);
    public static final Item CAULDRON = register("cauldron", 64);
    public static final Item COMPOSTER = register("composter", 64);
    public static final Item COOKED_BEEF = register("cooked_beef", 64);
    public static final Item EMERALD = register("emerald", 64);
    public static final Item ENCHANTED_BOOK = register("enchanted_book", 1);
    public static final Item FLETCHING_TABLE = register("fletching_table", 64);
    public static final Item GOLD_INGOT = register("gold_ingot", 64);
    public static final Item GRINDSTONE = register("grindstone", 64);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item LECTERN = register("lectern", 64);
    public static final Item LOOM = register("loom", 64);
    public static final Item SMITHING_TABLE = register("smithing_table", 64);
    public static final Item SMOKER = register("smoker", 64);
    public static final Item STONECUTTER = register("stonecutter", 64);
    /**
     * Minecraft has a GRAY_STAINED_GLASS_PANE field and no Colored type.
     */
    public static final Colored STAINED_GLASS_PANE = new Colored(register("gray_stained_glass_pane", 64));

    private static Item register(String name, int maxStackSize) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Item.Properties properties = new Item.Properties().stacksTo(maxStackSize);
        properties.setId(ResourceKey.create(Registries.ITEM, id));
        return Registry.register(BuiltInRegistries.ITEM, id, new Item(properties));
    }

    /** The dyed variants of one item; only the gray one is needed. */
    public static final class Colored {
        private final Item gray;

        private Colored(Item gray) {
            this.gray = gray;
        }

        public Item gray() {
            return gray;
        }
    }
}
