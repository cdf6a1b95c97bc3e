/*
 * Reads, writes and removes the mod's three CustomData components on item stacks, with each
 * constant selecting its component type from ModContent through a switch.
 */
package net.ixlatia.metrading.core;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

public enum StackData {
	VILLAGER("villager_data"),
	TRADE_PATTERN("trade_pattern_data"),
	ARRAY_LINK("array_link_data");

	private final String key;

	StackData(final String name) {
		this.key = "metrading:" + name;
	}

	public boolean has(final ItemStack stack) {
		return stack.has(component());
	}

	/**
	 * copyTag returns a copy, so changes to the returned tag do not alter the stack; a stack
	 * without the component returns null.
	 */
	public @Nullable CompoundTag read(final ItemStack stack) {
		final CustomData data = stack.get(component());
		return data == null ? null : data.copyTag();
	}

	/**
	 * Replaces any existing value of this component with the given tag wrapped in CustomData.
	 */
	public void write(final ItemStack stack, final CompoundTag data) {
		stack.set(component(), CustomData.of(data));
	}

	public void remove(final ItemStack stack) {
		stack.remove(component());
	}

	private DataComponentType<CustomData> component() {
		return switch (this) {
			case VILLAGER -> ModContent.VILLAGER_DATA.get();
			case TRADE_PATTERN -> ModContent.TRADE_PATTERN_DATA.get();
			case ARRAY_LINK -> ModContent.ARRAY_LINK_DATA.get();
		};
	}
}
