/*
 * Lists every trade outcome shown to operators, each with a fixed display label, and uses the
 * lowercase constant name as the id that is stored and read back. fromPersisted turns a stored
 * string into a constant by taking the text before its first colon, mapping a few older ids onto
 * current ones and otherwise matching by id. When nothing matches, it falls back to READY or EMPTY
 * depending on whether a villager is housed. display swaps READY's label when the slot is empty.
 */
package net.ixlatia.metrading.core;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** Persisted trade progress presented to operators. */
public enum TradeResult {
    EMPTY("Empty slot"),
    READY("Ready"),
    HOUSED("Villager housed"),
    RELEASED("Villager released"),
    CARRIER_DROPPED("Villager Carrier dropped"),
    PENDING_OUTPUT_DROPPED("Pending output dropped"),
    PENDING_OUTPUT_INSERTED("Output delivered to AE2"),
    PENDING_OUTPUT_PARTIAL("Delivering output to AE2"),
    RESTOCKED("Offers restocked"),
    RESTOCK_STATE_MATERIALIZATION_FAILED("Could not save restocked offers"),
    COOLDOWN("Waiting for trade cooldown"),
    NETWORK_INACTIVE("Waiting for AE2 network"),
    INVALID_OFFER("Selected offer unavailable"),
    OUT_OF_STOCK("Villager is out of stock"),
    INVALID_OUTPUT("Trade output is invalid"),
    DENIED("Trade blocked by configuration"),
    STOCK_SATISFIED("Stock target reached"),
    MISSING_INPUT("Waiting for trade inputs"),
    INPUT_AMOUNT_OVERFLOW("Input amount overflow"),
    INPUT_SIMULATION_EXCEPTION("Input simulation exception"),
    STATE_MATERIALIZATION_EXCEPTION("State materialization exception"),
    STATE_MATERIALIZATION_FAILED("State materialization failed"),
    CONCURRENT_INPUT_CHANGE("Concurrent input change"),
    TRADE_COMMITTED("Trade completed"),
    PATTERN_ACCEPTED("Pattern accepted"),
    PATTERN_STATE_MATERIALIZATION_FAILED("Could not save pattern trade"),
    PATTERNS_ENABLED("AE2 pattern enabled"),
    PATTERNS_DISABLED("AE2 pattern disabled"),
    UNSAFE_LATCHED("Manual recovery required"),
    UNSAFE_RESET_BY_OPERATOR("Recovery lock cleared"),
    LEGACY_PENDING_MIGRATED("Legacy pending migrated"),
    LEGACY_PENDING_OUTPUT_OWED("Legacy pending output owed"),
    JOURNAL_LOADED_DELIVERY_COMPLETE("Journal loaded delivery complete");

    private final String display;

    TradeResult(String display) {
        this.display = display;
    }

    /**
     * Lowercases with Locale.ROOT so the id does not depend on the server's default locale, e.g.
     * TRADE_COMMITTED becomes "trade_committed".
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Only READY changes with occupancy: an unoccupied READY reads "No villager housed", and every
     * other constant keeps its label.
     */
    String display(boolean occupied) {
        return this == READY && !occupied ? "No villager housed" : display;
    }

    /**
     * Does a linear scan over all constants and returns null for an unknown id, so callers must
     * supply their own fallback.
     */
    static @Nullable TradeResult byId(String id) {
        for (var result : values()) {
            if (result.id().equals(id)) return result;
        }
        return null;
    }

    /**
     * Null, empty or whitespace-only input yields the occupancy fallback without parsing.
     */
    static TradeResult fromPersisted(@Nullable String raw, boolean occupied) {
        TradeResult fallback = occupied ? READY : EMPTY;
        if (raw == null || raw.isBlank()) return fallback;
        // The limit of 2 keeps only the prefix, e.g. "committed:extra" gives "committed"; input
        // without a colon is used whole.
        String id = raw.split(":", 2)[0];
        TradeResult known = switch (id) {
            // Older ids map onto current constants, so "idle" and "loaded" both show as READY.
            case "idle", "loaded" -> READY;
            case "committed" -> TRADE_COMMITTED;
            default -> byId(id);
        };
        return known == null ? fallback : known;
    }
}
