/*
 * Turns a villager offer into values the ME side can use and plans how to pay for it. resolve
 * checks the offer index, stock and output, then applies the deny rules twice: once to the
 * assembled result and once to the version AlmostUnifiedCompat returns. It yields either a
 * Rejected reason or a Resolved offer with an item key. Resolved converts the offer into pattern
 * costs and output, and reserveInputs plans which stored keys would cover each cost. Both scale
 * emerald costs through effectiveCount, and nothing here extracts from or inserts into storage.
 */
package net.ixlatia.metrading.core;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixlatia.metrading.compat.AlmostUnifiedCompat;
import net.ixlatia.metrading.config.TradingConfig;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

import org.jetbrains.annotations.Nullable;

final class TradeOffers {
    private TradeOffers() {}

    /**
     * Sealed so callers can switch over exactly these two outcomes.
     */
    sealed interface Resolution permits Resolved, Rejected {}

    record Rejected(TradeResult reason) implements Resolution {}

    record Resolved(MerchantOffer offer, ItemStack output, AEItemKey outputKey) implements Resolution {
        /**
         * The amount is the output count of a single trade.
         */
        GenericStack patternOutput() { return new GenericStack(outputKey, output.getCount()); }

        List<GenericStack> patternCosts() {
            List<GenericStack> costs = new ArrayList<>(2);
            for (VersionCompat.Cost cost : VersionCompat.costs(offer)) {
                ItemStack priced = cost.priced();
                // Empty cost stacks and stacks with no item key are skipped rather than added as
                // zero-amount inputs.
                AEItemKey key = priced.isEmpty() ? null : AEItemKey.of(priced);
                if (key != null) costs.add(new GenericStack(key, effectiveCount(priced)));
            }
            return costs;
        }
    }

    static Resolution resolve(Villager villager, int index) {
        // Rejects negative indices and indices past the end of the villager's current offer list.
        if (index < 0 || index >= villager.getOffers().size()) return new Rejected(TradeResult.INVALID_OFFER);
        MerchantOffer offer = villager.getOffers().get(index);
        if (offer.isOutOfStock()) return new Rejected(TradeResult.OUT_OF_STOCK);
        ItemStack offered = offer.assemble();
        if (offered.isEmpty()) return new Rejected(TradeResult.INVALID_OUTPUT);
        if (denied(offered, offer)) return new Rejected(TradeResult.DENIED);
        // The deny rules run again after unification, so a denied id matches both before and after
        // the output item is swapped.
        ItemStack output = AlmostUnifiedCompat.canonicalizeTradeOutput(offered);
        if (denied(output, offer)) return new Rejected(TradeResult.DENIED);
        AEItemKey outputKey = AEItemKey.of(output);
        return outputKey == null ? new Rejected(TradeResult.INVALID_OUTPUT) : new Resolved(offer, output, outputKey);
    }

    static long effectiveCount(ItemStack stack) {
        long count = stack.getCount();
        if (!stack.is(Items.EMERALD)) return count;
        // Ceiling rounding charges fractional emeralds in full, and the floor of one keeps emerald
        // costs positive; with a multiplier of 0.5, 5 emeralds become ceil(2.5) = 3, and with 0,
        // they become 1.
        return Math.max(1L, (long) Math.ceil(count * TradingConfig.EMERALD_COST_MULTIPLIER.get()));
    }

    /** Plans inputs from the available stacks without extracting, so a failed reservation changes no ME state. */
    static @Nullable List<TransactionCoordinator.Stack<AEItemKey>> reserveInputs(MEStorage storage, MerchantOffer offer) {
        // The snapshot is only read, and the reserved map records what earlier costs already
        // claimed so two costs matching one key cannot both count the same stock.
        KeyCounter available = storage.getAvailableStacks();
        Map<AEItemKey, Long> reserved = new HashMap<>();
        List<TransactionCoordinator.Stack<AEItemKey>> inputs = new ArrayList<>();
        for (VersionCompat.Cost cost : VersionCompat.costs(offer)) {
            // If any cost cannot be covered, the whole plan is dropped and null is returned.
            if (!reserve(available, reserved, inputs, cost, effectiveCount(cost.priced()))) return null;
        }
        return inputs;
    }

    private static boolean reserve(KeyCounter available, Map<AEItemKey, Long> reserved, List<TransactionCoordinator.Stack<AEItemKey>> inputs, VersionCompat.Cost cost, long amount) {
        long needed = amount;
        for (Object2LongMap.Entry<AEKey> entry : available) {
            // Each key is tested against the cost's match predicate, so one cost may be paid from
            // several different keys, each becoming its own input entry.
            if (!(entry.getKey() instanceof AEItemKey itemKey) || !cost.matches().test(itemKey.toStack())) continue;
            // With 10 available and 6 already reserved by an earlier cost, a cost needing 5 takes
            // 4 here and keeps looking at other keys for the last one.
            long remaining = Math.max(0L, entry.getLongValue() - reserved.getOrDefault(itemKey, 0L));
            long take = Math.min(needed, remaining);
            if (take <= 0) continue;
            // addExact throws instead of wrapping if reservations on one key overflow a long.
            reserved.merge(itemKey, take, Math::addExact);
            inputs.add(new TransactionCoordinator.Stack<>(itemKey, take));
            if ((needed -= take) == 0L) return true;
        }
        // Reached when matching stock runs out; a zero amount also ends here, because take is
        // never positive.
        return false;
    }

    static boolean denied(ItemStack output, MerchantOffer offer) {
        String id = BuiltInRegistries.ITEM.getKey(output.getItem()).toString();
        // Denial happens on any of three rules: the item id is in DENIED_RESULTS, mending is
        // present while DENY_MENDING is on, or the offer signature is in DENIED_OFFERS.
        if (TradingConfig.DENIED_RESULTS.get().contains(id)) return true;
        if (TradingConfig.DENY_MENDING.get() && VersionCompat.hasMending(output)) return true;
        // The signature has the form costA+costB->output using registry ids of the offer's cost
        // items; an empty second cost contributes the id of the empty stack's item.
        String signature = BuiltInRegistries.ITEM.getKey(offer.getCostA().getItem()) + "+" + BuiltInRegistries.ITEM.getKey(offer.getCostB().getItem()) + "->" + id;
        return TradingConfig.DENIED_OFFERS.get().contains(signature);
    }
}
