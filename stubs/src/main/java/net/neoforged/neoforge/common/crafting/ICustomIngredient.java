// Stand-in for NeoForge's ICustomIngredient: an ingredient whose match is decided in code.
package net.neoforged.neoforge.common.crafting;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface ICustomIngredient {
    boolean test(ItemStack stack);

    /** Items that may match, for display. */
    Stream<Holder<Item>> items();

    /** True when the match depends on the item alone. */
    boolean isSimple();

    IngredientType<?> getType();
}
