/*
 * Game tests that pin down how trade outputs are canonicalized. LosslessItemTransmutation may
 * change only the item type, must keep the count and every data component, and must leave
 * enchanted books alone. The AlmostUnifiedCompat facade must keep a valid result intact whether or
 * not Almost Unified is present. Each stack carries a custom name so that any component loss shows
 * up.
 */
package net.ixlatia.metrading.compat.almostunified;

import net.ixlatia.metrading.compat.AlmostUnifiedCompat;
import net.ixlatia.metrading.gametest.ModGameTest;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class AlmostUnifiedGameTests {
    @ModGameTest(timeoutTicks = 40)
    public static void outputTransmutationPreservesCountAndEveryComponent(final GameTestHelper helper) {
        // Seven items, a display name and an NBT payload give the check three separate things that
        // could be lost.
        final ItemStack offered = new ItemStack(Items.IRON_INGOT, 7);
        offered.set(DataComponents.CUSTOM_NAME, Component.literal("component-marker"));
        final CompoundTag markerTag = new CompoundTag();
        markerTag.putString("proof", "preserved");
        offered.set(DataComponents.CUSTOM_DATA, CustomData.of(markerTag));

        // Gold differs from iron, so apply gets past its early returns and has to build a
        // transmuted copy.
        final ItemStack result = LosslessItemTransmutation.apply(offered, Items.GOLD_INGOT);

        // Reference inequality shows that a copy was made, and the later iron check shows that the
        // source was not rewritten in place.
        helper.assertTrue(result != offered, "Canonicalization must not mutate the villager offer stack");
        helper.assertTrue(result.is(Items.GOLD_INGOT), "Canonicalization did not replace only item identity");
        helper.assertTrue(result.getCount() == 7, "Canonicalization changed the result count");
        // Comparing both the resolved map and the patch catches a loss in explicitly set
        // components as well as in what the new item's defaults contribute.
        helper.assertTrue(result.getComponents().equals(offered.getComponents()), "Canonicalization changed effective data components");
        helper.assertTrue(result.getComponentsPatch().equals(offered.getComponentsPatch()), "Canonicalization changed the data-component patch");
        helper.assertTrue(offered.is(Items.IRON_INGOT), "Canonicalization mutated the source offer result");
        helper.succeed();
    }

    @ModGameTest(timeoutTicks = 40)
    public static void enchantedBookSemanticsAreNeverTransmuted(final GameTestHelper helper) {
        final ItemStack offered = new ItemStack(Items.ENCHANTED_BOOK);
        offered.set(DataComponents.CUSTOM_NAME, Component.literal("do-not-corrupt"));

        final ItemStack result = LosslessItemTransmutation.apply(offered, Items.IRON_INGOT);

        // The same instance must come back rather than any copy, even though iron is an ordinary
        // target.
        helper.assertTrue(result == offered, "Enchanted-book output must not be transmuted");
        helper.assertTrue(result.is(Items.ENCHANTED_BOOK), "Enchanted-book identity was corrupted");
        helper.assertTrue(result.getComponents().equals(offered.getComponents()), "Enchanted-book components were corrupted");
        helper.succeed();
    }

    @ModGameTest(timeoutTicks = 40)
    public static void optionalFacadeIsSafeWithOrWithoutRuntime(final GameTestHelper helper) {
        final ItemStack offered = new ItemStack(Items.IRON_INGOT, 3);
        offered.set(DataComponents.CUSTOM_NAME, Component.literal("optional-boundary"));

        final ItemStack result = AlmostUnifiedCompat.canonicalizeTradeOutput(offered);
        helper.assertTrue(!result.isEmpty(), "Optional canonicalizer erased a valid trade result");
        helper.assertTrue(result.getCount() == offered.getCount(), "Optional canonicalizer changed result count");
        helper.assertTrue(result.getComponents().equals(offered.getComponents()), "Optional canonicalizer changed data components");
        // Identity can be required only without the runtime, because with it loaded the facade may
        // return a transmuted copy.
        if (!AlmostUnifiedCompat.isLoaded()) {
            helper.assertTrue(result == offered, "Absent Almost Unified runtime must return the untouched source stack");
        }
        helper.succeed();
    }

    private AlmostUnifiedGameTests() {}
}
