/*
 * Custom ingredient that matches only empty Villager Carriers. There is one shared instance, so
 * its codec carries no fields and always decodes to that instance.
 */
package net.ixlatia.metrading.neoforge;

import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.ixlatia.metrading.core.ModContent;
import net.ixlatia.metrading.core.VillagerCarrierItem;
import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;
import net.neoforged.neoforge.common.crafting.IngredientType;

import org.jetbrains.annotations.Nullable;

/** An ingredient that matches only empty Villager Carriers. */
public final class NeoEmptyCarrierIngredient implements ICustomIngredient {
    public static final NeoEmptyCarrierIngredient INSTANCE = new NeoEmptyCarrierIngredient();
    /**
     * A unit codec reads and writes nothing and always yields INSTANCE.
     */
    public static final MapCodec<NeoEmptyCarrierIngredient> CODEC = MapCodec.unit(INSTANCE);
    public static final IngredientType<NeoEmptyCarrierIngredient> TYPE = new IngredientType<>(CODEC);

    private NeoEmptyCarrierIngredient() {
    }

    @Override
    public boolean test(@Nullable ItemStack input) {
        // A null stack never matches, so isEmptyCarrier never receives null.
        return input != null && VillagerCarrierItem.isEmptyCarrier(input);
    }

    @Override
    public Stream<Holder<Item>> items() {
        // Lists the carrier item so recipe lookups and displays can find it, although test still
        // rejects carriers that are not empty.
        return Stream.of(ModContent.VILLAGER_CARRIER.get().builtInRegistryHolder());
    }

    @Override
    public boolean isSimple() {
        // Non-simple, so matching goes through test rather than by item type alone, which would
        // accept filled carriers too.
        return false;
    }

    @Override
    public IngredientType<?> getType() {
        return TYPE;
    }
}
