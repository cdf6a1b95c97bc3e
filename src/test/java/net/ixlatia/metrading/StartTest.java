/*
 * Checks that booting the test host registers the mod's content. It covers the registry entries in
 * the mod's namespace, the creative tab's items in display order, AE2's grid-node capability on
 * both machine block entities, and which stacks the empty-carrier ingredient matches.
 */
package net.ixlatia.metrading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.AECapabilities;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.ixlatia.metrading.core.ModContent;
import net.ixlatia.metrading.core.StackData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.Test;

class StartTest {
    /**
     * Returns the paths of the mod's entries in one registry, sorted, so the expected lists do not
     * depend on registration order.
     */
    private static List<String> ours(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(METrading.MOD_ID))
                .map(Identifier::getPath).sorted().collect(Collectors.toList());
    }

    @Test
    void bootRegistersTheModsContent() {
        ServerLevel level = TestHost.launcher().server().overworld();
        assertEquals(List.of("array_link", "auto_trade_interface", "trade_interface", "trading_array"),
                ours(BuiltInRegistries.BLOCK));
        assertEquals(List.of("array_link", "array_link_card", "auto_trade_interface", "trade_interface",
                "trade_pattern", "trading_array", "villager_carrier"), ours(BuiltInRegistries.ITEM));
        assertEquals(List.of("array_link_data", "trade_pattern_data", "villager_data"),
                ours(BuiltInRegistries.DATA_COMPONENT_TYPE));
        // There are four blocks but three block entity types; no auto_trade_interface type is
        // registered.
        assertEquals(List.of("array_link", "trade_interface", "trading_array"), ours(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(List.of("empty_carrier"), ours(NeoForgeRegistries.INGREDIENT_TYPES));

        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(METrading.id("main"));
        // The list below follows the tab's display order, unlike the sorted registry lists.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false, level.registryAccess()));
        assertEquals(List.of("trade_interface", "auto_trade_interface", "trading_array", "array_link",
                        "array_link_card", "villager_carrier", "trade_pattern"),
                tab.getDisplayItems().stream().map(ItemStack::getItem)
                        .map(item -> BuiltInRegistries.ITEM.getKey(item).getPath()).toList());

        // Both machine block entities answer AE2's grid-node-host capability with themselves.
        for (String machine : List.of("trade_interface", "trading_array")) {
            // Name lengths give each machine its own spot: trade_interface has 15 letters, giving
            // x = -3015, and trading_array has 13, giving x = -3013.
            BlockPos pos = new BlockPos(-3000 - machine.length(), 70, 0);
            level.setBlock(pos, BuiltInRegistries.BLOCK.getValue(METrading.id(machine)).defaultBlockState(), Block.UPDATE_ALL);
            assertNotNull(level.getBlockEntity(pos));
            // The capability is looked up with no side and must return the block entity itself,
            // not a wrapper.
            assertSame(level.getBlockEntity(pos), AECapabilities.IN_WORLD_GRID_NODE_HOST.getCapability(level, pos, null));
        }
    }

    @Test
    void emptyCarrierIngredientMatchesOnlyEmptyCarriers() {
        // Called only so that the host, and with it the registries, is booted.
        TestHost.launcher();
        // Decoding from an empty map builds the ingredient, which needs no fields.
        ICustomIngredient ingredient = NeoForgeRegistries.INGREDIENT_TYPES.getValue(METrading.id("empty_carrier"))
                .codec().decode(NbtOps.INSTANCE, Map.of()).getOrThrow();
        ItemStack carrier = new ItemStack(ModContent.VILLAGER_CARRIER.get());
        assertTrue(ingredient.test(carrier));
        // Any villager data, even an empty compound, makes the carrier no longer count as empty.
        StackData.VILLAGER.write(carrier, new CompoundTag());
        assertFalse(ingredient.test(carrier));
        // An item other than a carrier does not match, even without villager data.
        assertFalse(ingredient.test(new ItemStack(ModContent.TRADE_PATTERN.get())));
    }
}
