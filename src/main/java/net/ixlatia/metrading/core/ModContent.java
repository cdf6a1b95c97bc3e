/*
 * Declares the mod's blocks, items, data component types, block entity types and creative tab as
 * registry entries, grouped by the registry they belong to. Each static field calls Entries.add,
 * which pairs the name, namespaced through METrading.id, with a factory that receives that
 * identifier, and appends the entry to its group's list. Item, block entity and tab factories call
 * get() on block or item entries declared above them, so those entries must resolve first.
 * REGISTRIES lists the five groups with blocks and items ahead of the block entity types and the
 * tab that depend on them.
 */
package net.ixlatia.metrading.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.ixlatia.metrading.METrading;
import net.ixlatia.metrading.platform.Platform;
import net.ixlatia.metrading.progression.TradingTier;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ModContent {
	/**
	 * Holds the target registry key and the entries for it; add appends, so the list keeps the
	 * order in which the static fields below are declared.
	 */
	public record Entries<T>(ResourceKey<? extends Registry<T>> registry, List<RegistryEntry<? extends T>> entries) {
		<E extends T> RegistryEntry<E> add(final String name, final Function<Identifier, E> factory) {
			final RegistryEntry<E> entry = new RegistryEntry<>(METrading.id(name), factory);
			this.entries.add(entry);
			return entry;
		}
	}

	/**
	 * Static initialisers run top to bottom, so these groups must stay above the entry fields; if
	 * they moved below, the add calls would run on a null field and throw NullPointerException.
	 */
	private static final Entries<Block> BLOCKS = new Entries<>(Registries.BLOCK, new ArrayList<>());
	private static final Entries<Item> ITEMS = new Entries<>(Registries.ITEM, new ArrayList<>());
	private static final Entries<BlockEntityType<?>> BLOCK_ENTITIES =
			new Entries<>(Registries.BLOCK_ENTITY_TYPE, new ArrayList<>());
	private static final Entries<CreativeModeTab> CREATIVE_TABS =
			new Entries<>(Registries.CREATIVE_MODE_TAB, new ArrayList<>());
	private static final Entries<DataComponentType<?>> COMPONENTS =
			new Entries<>(Registries.DATA_COMPONENT_TYPE, new ArrayList<>());

	/**
	 * strength sets destroy time and explosion resistance to the same value; the values rise with
	 * the tier: 3.5 for the trade interface, 4.0 for the auto interface and array link, and 5.0
	 * for the trading array.
	 */
	public static final RegistryEntry<TradeInterfaceBlock> TRADE_INTERFACE =
			BLOCKS.add("trade_interface", id -> new TradeInterfaceBlock(blockProperties(id, 3.5F)));
	/**
	 * Each block item gets its block through get() on the entry declared just above it. The
	 * tooltip key and TradingTier go to TieredBlockItem, which uses the tier to gate placement.
	 */
	public static final RegistryEntry<TieredBlockItem> TRADE_INTERFACE_ITEM = ITEMS.add("trade_interface",
			id -> new TieredBlockItem(TRADE_INTERFACE.get(), blockItemProperties(id),
					"tooltip.metrading.tier1", TradingTier.T1));
	public static final RegistryEntry<TradeInterfaceBlock> AUTO_TRADE_INTERFACE = BLOCKS.add("auto_trade_interface",
			id -> new TradeInterfaceBlock(blockProperties(id, 4.0F)));
	public static final RegistryEntry<TieredBlockItem> AUTO_TRADE_INTERFACE_ITEM = ITEMS.add("auto_trade_interface",
			id -> new TieredBlockItem(AUTO_TRADE_INTERFACE.get(), blockItemProperties(id),
					"tooltip.metrading.tier2", TradingTier.T2));
	public static final RegistryEntry<TradingArrayBlock> TRADING_ARRAY =
			BLOCKS.add("trading_array", id -> new TradingArrayBlock(blockProperties(id, 5.0F)));
	public static final RegistryEntry<TieredBlockItem> TRADING_ARRAY_ITEM = ITEMS.add("trading_array",
			id -> new TieredBlockItem(TRADING_ARRAY.get(), blockItemProperties(id),
					"tooltip.metrading.tier3", TradingTier.T3));
	public static final RegistryEntry<ArrayLinkBlock> ARRAY_LINK =
			BLOCKS.add("array_link", id -> new ArrayLinkBlock(blockProperties(id, 4.0F)));
	/**
	 * The array link shares tier T3 with the trading array but has its own tooltip key.
	 */
	public static final RegistryEntry<TieredBlockItem> ARRAY_LINK_ITEM = ITEMS.add("array_link",
			id -> new TieredBlockItem(ARRAY_LINK.get(), blockItemProperties(id),
					"tooltip.metrading.array_link", TradingTier.T3));
	/**
	 * These three are plain items capped at a stack size of 1 rather than block items.
	 */
	public static final RegistryEntry<ArrayLinkCardItem> ARRAY_LINK_CARD =
			ITEMS.add("array_link_card", id -> new ArrayLinkCardItem(itemProperties(id).stacksTo(1)));
	public static final RegistryEntry<VillagerCarrierItem> VILLAGER_CARRIER = ITEMS.add("villager_carrier",
			id -> new VillagerCarrierItem(itemProperties(id).stacksTo(1)));
	public static final RegistryEntry<TradePatternItem> TRADE_PATTERN =
			ITEMS.add("trade_pattern", id -> new TradePatternItem(itemProperties(id).stacksTo(1)));

	/**
	 * All three components share one definition: CustomData saved with CODEC and sent to clients
	 * with STREAM_CODEC. StackData selects among them by a switch over its constants, whose key
	 * strings repeat these names with a "metrading:" prefix.
	 */
	public static final RegistryEntry<DataComponentType<CustomData>> TRADE_PATTERN_DATA = COMPONENTS.add(
			"trade_pattern_data",
			id -> DataComponentType.<CustomData>builder()
					.persistent(CustomData.CODEC)
					.networkSynchronized(CustomData.STREAM_CODEC)
					.build());
	public static final RegistryEntry<DataComponentType<CustomData>> ARRAY_LINK_DATA = COMPONENTS.add(
			"array_link_data",
			id -> DataComponentType.<CustomData>builder()
					.persistent(CustomData.CODEC)
					.networkSynchronized(CustomData.STREAM_CODEC)
					.build());
	public static final RegistryEntry<DataComponentType<CustomData>> VILLAGER_DATA = COMPONENTS.add(
			"villager_data",
			id -> DataComponentType.<CustomData>builder()
					.persistent(CustomData.CODEC)
					.networkSynchronized(CustomData.STREAM_CODEC)
					.build());

	/**
	 * Both interface blocks are passed to one block entity type, so a TradingBlockEntity backs
	 * either of them. Block entity names may repeat block names because they live in a different
	 * registry.
	 */
	public static final RegistryEntry<BlockEntityType<TradingBlockEntity>> TRADING_BLOCK_ENTITY = BLOCK_ENTITIES.add(
			"trade_interface",
			id -> Platform.get().blockEntityType(
					TradingBlockEntity::new,
					TRADE_INTERFACE.get(),
					AUTO_TRADE_INTERFACE.get()));
	public static final RegistryEntry<BlockEntityType<TradingArrayBlockEntity>> TRADING_ARRAY_BLOCK_ENTITY =
			BLOCK_ENTITIES.add(
					"trading_array",
					id -> Platform.get().blockEntityType(
							TradingArrayBlockEntity::new,
							TRADING_ARRAY.get()));
	public static final RegistryEntry<BlockEntityType<ArrayLinkBlockEntity>> ARRAY_LINK_BLOCK_ENTITY = BLOCK_ENTITIES.add(
			"array_link",
			id -> Platform.get().blockEntityType(
					ArrayLinkBlockEntity::new,
					ARRAY_LINK.get()));

	/**
	 * The icon is supplied lazily as an auto trade interface stack. displayItems lists the seven
	 * items in the order they appear in the tab.
	 */
	public static final RegistryEntry<CreativeModeTab> CREATIVE_TAB = CREATIVE_TABS.add(
			"main",
			id -> Platform.get().creativeTab()
					.title(Component.translatable("itemGroup.metrading"))
					.icon(() -> new ItemStack(AUTO_TRADE_INTERFACE_ITEM.get()))
					.displayItems((parameters, output) -> {
						output.accept(TRADE_INTERFACE_ITEM.get());
						output.accept(AUTO_TRADE_INTERFACE_ITEM.get());
						output.accept(TRADING_ARRAY_ITEM.get());
						output.accept(ARRAY_LINK_ITEM.get());
						output.accept(ARRAY_LINK_CARD.get());
						output.accept(VILLAGER_CARRIER.get());
						output.accept(TRADE_PATTERN.get());
					})
					.build());
	public static final List<Entries<?>> REGISTRIES =
			List.of(BLOCKS, ITEMS, COMPONENTS, BLOCK_ENTITIES, CREATIVE_TABS);

	/**
	 * setId stores a block key built from the same identifier the entry was registered under.
	 * requiresCorrectToolForDrops makes breaking without a suitable tool drop nothing.
	 */
	private static BlockBehaviour.Properties blockProperties(final Identifier id, final float strength) {
		final BlockBehaviour.Properties properties = BlockBehaviour.Properties.of()
				.strength(strength)
				.requiresCorrectToolForDrops();
		properties.setId(ResourceKey.create(Registries.BLOCK, id));
		return properties;
	}

	private static Item.Properties itemProperties(final Identifier id) {
		final Item.Properties properties = new Item.Properties();
		properties.setId(ResourceKey.create(Registries.ITEM, id));
		return properties;
	}

	/**
	 * useBlockDescriptionPrefix makes the item use its block's translation key, so block and item
	 * share one display name.
	 */
	private static Item.Properties blockItemProperties(final Identifier id) {
		return itemProperties(id).useBlockDescriptionPrefix();
	}

	private ModContent() {}
}
