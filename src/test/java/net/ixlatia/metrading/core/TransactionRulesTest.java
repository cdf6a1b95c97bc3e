/*
 * Exercises the trade and pattern commit coordinators, the decoding of persisted results, the GUI
 * status text and the storage of per-offer settings. Counts is an in-memory storage. Its
 * extractShort and insertShort fields make it deliver less than it first reported. The first test
 * changes these fields between calls and reuses the same stock, so each step depends on the stock
 * and shortfalls left by the steps before it. transition() records which callbacks ran. It refuses
 * materialize by returning false, but makes the payment and publication steps fail by throwing.
 */
package net.ixlatia.metrading.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;

class TransactionRulesTest {
    /** Storage over a map; extractShort and insertShort take away from what the storage reports. */
    private static final class Counts implements TransactionCoordinator.Storage<String> {
        /**
         * A key with no entry counts as 0 in simulateExtract.
         */
        final Map<String, Long> stock = new HashMap<>();
        long extractShort;
        long insertShort;

        @Override
        public long simulateExtract(String key, long amount) {
            // Reports at most what is stocked: asking for 12 with 10 in stock gives 10.
            return Math.min(amount, stock.getOrDefault(key, 0L));
        }

        @Override
        public long extract(String key, long amount) {
            // Floored at zero, so a shortfall never gives a negative count. With 6 stocked, asking
            // for 3 while extractShort is 1 takes 2 and leaves 4.
            long got = Math.max(0L, simulateExtract(key, amount) - extractShort);
            // Merging a negative amount subtracts it from the stock.
            stock.merge(key, -got, Long::sum);
            return got;
        }

        @Override
        public long insert(String key, long amount) {
            // Capacity is unlimited: all of amount is accepted except insertShort.
            long accepted = Math.max(0L, amount - insertShort);
            stock.merge(key, accepted, Long::sum);
            return accepted;
        }
    }

    /** Records the steps a transition went through; failAt names a step that throws. */
    private static TransactionCoordinator.StateTransition transition(List<String> steps, String failAt) {
        return new TransactionCoordinator.StateTransition() {
            @Override
            public boolean materialize() {
                steps.add("materialize");
                // A refusal is signalled by the return value rather than by an exception, unlike
                // the two steps below.
                return !failAt.equals("materialize");
            }

            @Override
            public void paymentCommitted() {
                steps.add("paid");
                if (failAt.equals("paid")) throw new IllegalStateException();
            }

            @Override
            public void publish() {
                steps.add("publish");
                if (failAt.equals("publish")) throw new IllegalStateException();
            }
        };
    }

    /**
     * Arguments alternate between a String key and a Long amount. Amounts must be long literals
     * such as 6L, because an int fails the cast. An odd count runs past the end of the array.
     */
    private static List<TransactionCoordinator.Stack<String>> stacks(Object... keysAndAmounts) {
        List<TransactionCoordinator.Stack<String>> stacks = new ArrayList<>();
        for (int i = 0; i < keysAndAmounts.length; i += 2) {
            stacks.add(new TransactionCoordinator.Stack<>((String) keysAndAmounts[i], (Long) keysAndAmounts[i + 1]));
        }
        return stacks;
    }

    @Test
    void transactionsPayOnlyWhatTheyCanAndAccountForWhatTheyTook() {
        TransactionCoordinator<String> coordinator = new TransactionCoordinator<>();
        Counts storage = new Counts();
        storage.stock.put("emerald", 10L);
        List<String> steps = new ArrayList<>();

        // Duplicate keys are summed: 6 + 6 is more than the 10 there are, so nothing is touched.
        var missing = coordinator.execute(storage, stacks("emerald", 6L, "emerald", 6L), transition(steps, ""));
        assertEquals("missing_input", missing.reason());
        assertEquals(List.of(), steps);
        // Long.MAX_VALUE + 1 would wrap negative. The coordinator reports it by name, and nothing
        // is recorded in steps, which the next assertion relies on.
        assertEquals("input_amount_overflow", coordinator.execute(storage,
                stacks("emerald", Long.MAX_VALUE, "emerald", 1L), transition(steps, "")).reason());

        // Takes 4 of the 10 emeralds, which leaves the 6 checked below.
        var committed = coordinator.execute(storage, stacks("emerald", 4L), transition(steps, ""));
        assertTrue(committed.committed());
        assertEquals(List.of("materialize", "paid", "publish"), steps);
        assertEquals(6L, storage.stock.get("emerald"));

        // A refused materialization takes nothing.
        assertEquals("state_materialization_failed",
                coordinator.execute(storage, stacks("emerald", 1L), transition(new ArrayList<>(), "materialize")).reason());
        assertEquals(6L, storage.stock.get("emerald"));

        // Stock that shrinks between the check and the extraction is put back.
        storage.extractShort = 1L;
        // The check sees 3, extract delivers only 2, and the coordinator puts those 2 back.
        // Nothing is lost, so no reconciliation is needed.
        var changed = coordinator.execute(storage, stacks("emerald", 3L), transition(new ArrayList<>(), ""));
        assertEquals("concurrent_input_change", changed.reason());
        assertFalse(changed.requiresReconciliation());
        assertEquals(6L, storage.stock.get("emerald"));

        // When putting back falls short, the rest becomes debt that needs an operator.
        storage.insertShort = 1L;
        // insertShort is now 1. Of the 2 taken, only 1 is accepted back, so the other 1 is
        // reported as debt.
        var incomplete = coordinator.execute(storage, stacks("emerald", 3L), transition(new ArrayList<>(), ""));
        assertEquals("concurrent_input_change_rollback_incomplete", incomplete.reason());
        assertTrue(incomplete.requiresReconciliation());
        assertEquals(stacks("emerald", 1L), incomplete.rollback().inputDebt());

        // Once paid, a failed record or publication is never compensated: the payment is debt.
        storage.extractShort = 0L;
        // Publication throws after payment, so the 2 emeralds paid are reported as debt rather
        // than reinserted.
        var unpublished = coordinator.execute(storage, stacks("emerald", 2L), transition(new ArrayList<>(), "publish"));
        assertEquals("output_publication_exception", unpublished.reason());
        assertEquals(stacks("emerald", 2L), unpublished.rollback().inputDebt());
        assertEquals("payment_journal_exception", coordinator.execute(storage, stacks("emerald", 1L),
                transition(new ArrayList<>(), "paid")).reason());

        // Pending output keeps the exact part the storage did not accept.
        assertEquals(new TransactionCoordinator.Stack<>("bread", 1L),
                coordinator.deliverPending(storage, new TransactionCoordinator.Stack<>("bread", 2L)));
        storage.insertShort = 0L;
        // null means nothing is left pending once the storage accepts all of it.
        assertNull(coordinator.deliverPending(storage, new TransactionCoordinator.Stack<>("bread", 2L)));
    }

    @Test
    void patternCommitsNameTheBoundaryWhereTheyFailed() {
        // Judging by these cases, the four arguments are checked in order. A false from the first
        // supplier gives PREPARATION_FAILED, and a false from the second gives
        // CONSUMPTION_AMBIGUOUS. The first runnable throwing gives PAYMENT_MARKER_AMBIGUOUS, and
        // the second throwing gives PUBLICATION_AMBIGUOUS. Only when every step succeeds is the
        // result committed.
        PatternCommitCoordinator coordinator = new PatternCommitCoordinator();
        Runnable ok = () -> { };
        Runnable boom = () -> { throw new IllegalStateException(); };
        assertEquals(PatternCommitCoordinator.Result.PREPARATION_FAILED,
                coordinator.executeJournaled(() -> false, () -> true, ok, ok));
        assertEquals(PatternCommitCoordinator.Result.CONSUMPTION_AMBIGUOUS,
                coordinator.executeJournaled(() -> true, () -> false, ok, ok));
        assertEquals(PatternCommitCoordinator.Result.PAYMENT_MARKER_AMBIGUOUS,
                coordinator.executeJournaled(() -> true, () -> true, boom, ok));
        var unpublished = coordinator.executeJournaled(() -> true, () -> true, ok, boom);
        assertEquals(PatternCommitCoordinator.Result.PUBLICATION_AMBIGUOUS, unpublished);
        assertTrue(unpublished.requiresReconciliation());
        assertTrue(coordinator.executeJournaled(() -> true, () -> true, ok, ok).committed());
        assertFalse(PatternCommitCoordinator.Result.PREPARATION_FAILED.requiresReconciliation());
    }

    @Test
    void persistedResultsAndStatusTextFallBackSafely() {
        // The ":3" suffix is ignored. An unknown name falls back to READY, while a blank string
        // gives EMPTY.
        assertEquals(TradeResult.OUT_OF_STOCK, TradeResult.fromPersisted("out_of_stock:3", true));
        assertEquals(TradeResult.TRADE_COMMITTED, TradeResult.fromPersisted("committed", false));
        assertEquals(TradeResult.READY, TradeResult.fromPersisted("loaded", false));
        assertEquals(TradeResult.READY, TradeResult.fromPersisted("no_such_result", true));
        assertEquals(TradeResult.EMPTY, TradeResult.fromPersisted(" ", false));

        // The false flag overrides everything else with "No villager housed".
        assertEquals("No villager housed", TradeStatusText.forGui(TradeResult.READY, 5, 5, 10, false, null));
        // A last trade of 0 reads "No trades yet". 100000 - 25000 = 75000 ticks = 3750 s, shown as
        // "1h 2m" with the seconds dropped.
        assertEquals("Ready · No trades yet · Restocked 1h 2m ago",
                TradeStatusText.forGui(TradeResult.READY, 0, 25_000, 100_000, true, null));
        // A trade time in the future reads "just now"; days show with hours.
        assertEquals("Trade completed · Last trade just now · Restocked 2d 3h ago",
                TradeStatusText.forGui(TradeResult.TRADE_COMMITTED, 20 * 183_600 + 50, 1, 20 * 183_600 + 1, true, null));
        // The status string replaces the whole text. A known code gets fixed wording, and
        // "custom_thing:broke" is turned into readable words.
        assertEquals("Manual recovery required: AE2 input extraction failed", TradeStatusText.forGui(
                TradeResult.READY, 0, 0, 0, true, "input_extraction_exception_rollback_incomplete"));
        assertEquals("Manual recovery required: Custom thing broke",
                TradeStatusText.forGui(TradeResult.READY, 0, 0, 0, true, "custom_thing:broke"));
        assertEquals("Manual recovery required: Unknown status",
                TradeStatusText.forGui(TradeResult.READY, 0, 0, 0, true, "_ambiguous"));
    }

    @Test
    void offerSettingsPersistWithinTheirBounds() {
        // The stock of 0 passed to disabled ends up as 1 once the mode is continuous.
        OfferAutomationConfig continuous = OfferAutomationConfig.disabled(0).withMode(AutomationMode.CONTINUOUS);
        assertEquals(1L, continuous.stockTarget());
        assertTrue(continuous.directEnabled());
        // An enabled pattern takes the offer away from direct trading.
        assertFalse(continuous.withPatternEnabled(true).directEnabled());

        Map<Integer, OfferAutomationConfig> configs = new HashMap<>();
        configs.put(3, continuous.withStockTarget(500));
        configs.put(1, OfferAutomationConfig.disabled(64));
        configs.put(2000, continuous);
        CompoundTag owner = new CompoundTag();
        // Only two entries are written: offer index 2000 is above the bound of 1023 and is left
        // out.
        ListTag written = OfferAutomationConfig.writeAll(configs, 8, 1023);
        assertEquals(2, written.size());
        owner.put("offers", written);
        assertEquals(Map.of(1, OfferAutomationConfig.disabled(64), 3, continuous.withStockTarget(500)),
                OfferAutomationConfig.readAll(owner, "offers", 8, 1023, 1_000L));
        // Entries above the stock bound or with an unknown mode are dropped but still use up the budget.
        assertEquals(Map.of(1, OfferAutomationConfig.disabled(64)),
                OfferAutomationConfig.readAll(owner, "offers", 8, 1023, 100L));
        // The first written entry gets a mode that does not exist. With a budget of 1, that entry
        // uses up the budget, so the other valid entry is never read.
        Nbt.getCompound(written, 0).putString("mode", "SIDEWAYS");
        assertEquals(Map.of(), OfferAutomationConfig.readAll(owner, "offers", 1, 1023, 1_000L));
    }
}
