/*
 * Holds one trade offer's automation settings and converts a map from offer index to settings to
 * and from an NBT list. writeAll emits entries sorted by offer index, and readAll rebuilds a map
 * while skipping entries that fail its checks. Both stop after maxEntries and ignore offer indexes
 * outside 0..maxOfferIndex.
 */
package net.ixlatia.metrading.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record OfferAutomationConfig(
		AutomationMode mode,
		long stockTarget,
		boolean patternEnabled) {
	public static final long DEFAULT_STOCK_TARGET = 64L;
	private static final String OFFER = "offer";
	private static final String MODE = "mode";
	private static final String STOCK_TARGET = "stock_target";
	private static final String PATTERN_ENABLED = "pattern_enabled";

	/**
	 * Every construction, including the with methods, passes through here, so a null mode or a
	 * stock target below 1 throws; for example, withStockTarget(0) throws
	 * IllegalArgumentException.
	 */
	public OfferAutomationConfig {
		mode = Objects.requireNonNull(mode);
		if (stockTarget < 1L) {
			throw new IllegalArgumentException("stock target must be positive");
		}
	}

	/**
	 * Clamps rather than throws, so disabled(0) and disabled(-5) both give a stock target of 1.
	 */
	public static OfferAutomationConfig disabled(final long stockTarget) {
		return new OfferAutomationConfig(AutomationMode.DISABLED, Math.max(1L, stockTarget), false);
	}

	public OfferAutomationConfig withMode(final AutomationMode value) {
		return new OfferAutomationConfig(value, stockTarget, patternEnabled);
	}

	public OfferAutomationConfig withStockTarget(final long value) {
		return new OfferAutomationConfig(mode, value, patternEnabled);
	}

	public OfferAutomationConfig withPatternEnabled(final boolean value) {
		return new OfferAutomationConfig(mode, stockTarget, value);
	}

	/**
	 * An enabled pattern flag turns off direct automation even when the mode is not DISABLED.
	 */
	public boolean directEnabled() {
		return mode != AutomationMode.DISABLED && !patternEnabled;
	}

	public static ListTag writeAll(
			final Map<Integer, OfferAutomationConfig> configs,
			final int maxEntries,
			final int maxOfferIndex) {
		final ListTag result = new ListTag();
		if (maxEntries <= 0 || maxOfferIndex < 0) {
			return result;
		}
		// The TreeMap copy orders entries by ascending offer index, so when the cap is reached the
		// lowest indexes are the ones kept.
		for (final Map.Entry<Integer, OfferAutomationConfig> entry : new TreeMap<>(configs).entrySet()) {
			if (result.size() >= maxEntries) {
				break;
			}
			final int offer = entry.getKey();
			final OfferAutomationConfig config = entry.getValue();
			// The cap is checked before this filter, so skipped entries do not count toward
			// maxEntries.
			if (offer < 0 || offer > maxOfferIndex || config == null) {
				continue;
			}
			final CompoundTag tag = new CompoundTag();
			tag.putInt(OFFER, offer);
			// The mode is stored by its enum constant name, so renaming a constant makes readAll
			// skip the saved entry.
			tag.putString(MODE, config.mode().name());
			tag.putLong(STOCK_TARGET, config.stockTarget());
			tag.putBoolean(PATTERN_ENABLED, config.patternEnabled());
			result.add(tag);
		}
		return result;
	}

	public static Map<Integer, OfferAutomationConfig> readAll(
			final CompoundTag owner,
			final String key,
			final int maxEntries,
			final int maxOfferIndex,
			final long maxStock) {
		final Map<Integer, OfferAutomationConfig> result = new LinkedHashMap<>();
		if (!Nbt.has(owner, key, Tag.TAG_LIST) || maxEntries <= 0 || maxOfferIndex < 0) {
			return result;
		}
		final ListTag list = Nbt.getList(owner, key);
		// Only the first maxEntries list elements are examined, whether or not they are valid;
		// with maxEntries 2 and the list [invalid, valid, valid], one config is returned.
		for (int i = 0, count = Math.min(list.size(), maxEntries); i < count; i++) {
			final CompoundTag tag = Nbt.getCompound(list, i);
			final int offer = Nbt.getInt(tag, OFFER);
			final long stock = Nbt.getLong(tag, STOCK_TARGET);
			if (offer < 0 || offer > maxOfferIndex || stock < 1L || stock > maxStock) {
				continue;
			}
			final AutomationMode mode;
			try {
				mode = AutomationMode.valueOf(Nbt.getString(tag, MODE));
			} catch (final IllegalArgumentException invalid) {
				continue;
			}
			// A repeated offer index overwrites the earlier value, and the LinkedHashMap keeps its
			// first position.
			result.put(offer, new OfferAutomationConfig(mode, stock, Nbt.getBoolean(tag, PATTERN_ENABLED)));
		}
		return result;
	}
}
