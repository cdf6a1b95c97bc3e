/*
 * Turns a villager's merchant offers into the records that ConfigStatePayload carries: a readable
 * cost and result text plus item id and count display data, with stock and use counters.
 */
package net.ixlatia.metrading.core;

import java.util.ArrayList;
import java.util.List;

import net.ixlatia.metrading.network.ConfigStatePayload;
import net.ixlatia.metrading.network.ConfigValidation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

public final class TradeDisplayText {
	static List<ConfigStatePayload.OfferState> offerStates(final List<MerchantOffer> offers) {
		// Offers past MAX_TRANSMITTED_OFFERS are dropped, and each state's index is the offer's
		// position in the list.
		final int count = Math.min(ConfigValidation.MAX_TRANSMITTED_OFFERS, offers.size());
		final List<ConfigStatePayload.OfferState> result = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			final MerchantOffer offer = offers.get(i);
			final ItemStack costA = offer.getCostA();
			final ItemStack costB = offer.getCostB();
			final ItemStack trade = offer.getResult();
			// The cost counts come from TradeOffers.effectiveCount, while the result uses the
			// stack's own getCount.
			result.add(new ConfigStatePayload.OfferState(
					i,
					cost(costA),
					cost(costB),
					stack(trade),
					item(costA, TradeOffers.effectiveCount(costA)),
					item(costB, TradeOffers.effectiveCount(costB)),
					item(trade, trade.getCount()),
					offer.isOutOfStock(),
					offer.getUses(),
					offer.getMaxUses()));
		}
		return List.copyOf(result);
	}

	private static String cost(final ItemStack stack) {
		// An empty cost gives ""; otherwise the text is the name plus the effective count, such as
		// "Emerald x12".
		return stack.isEmpty() ? "" : stack.getHoverName().getString() + " x" + TradeOffers.effectiveCount(stack);
	}

	private static ConfigStatePayload.ItemDisplay item(final ItemStack stack, final long count) {
		if (stack.isEmpty()) {
			return ConfigStatePayload.ItemDisplay.EMPTY;
		}
		return new ConfigStatePayload.ItemDisplay(
				BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
				(int) Math.min(ConfigStatePayload.ItemDisplay.MAX_COUNT, count));
	}

	public static String stack(final ItemStack stack) {
		if (stack.isEmpty()) {
			return "";
		}
		final List<String> details = VersionCompat.enchantmentNames(stack);
		final String result = stack.getHoverName().getString() + " x" + stack.getCount();
		// Enchantment names follow in brackets, for example "Book x1 [A, B]"; with none, only the
		// name and count remain.
		return details.isEmpty() ? result : result + " [" + String.join(", ", details) + "]";
	}

	private TradeDisplayText() {}
}
