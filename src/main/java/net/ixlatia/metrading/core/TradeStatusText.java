/*
 * Builds the one-line GUI status for a trading slot from its last result, its last trade and
 * restock ticks, the current game time, its occupancy and an optional recovery reason. A recovery
 * reason overrides everything else and is turned into readable text. A known reason code gets a
 * fixed phrase, and any other code is converted word by word. An occupied slot also gets relative
 * "ago" times for its last trade and restock, joined with " · ".
 */
package net.ixlatia.metrading.core;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** Formats persisted machine state for the GUI. */
final class TradeStatusText {
    private static final long TICKS_PER_SECOND = 20L;
    private static final long SECONDS_PER_MINUTE = 60L;
    private static final long SECONDS_PER_HOUR = 3_600L;
    private static final long SECONDS_PER_DAY = 86_400L;

    static String forGui(
            TradeResult lastResult,
            long lastTrade,
            long lastRestock,
            long gameTime,
            boolean occupied,
            @Nullable String unsafeReason) {
        // A non-null reason, even a blank one, takes priority over the stored result and the
        // timestamps.
        if (unsafeReason != null) return "Manual recovery required: " + friendlyReason(unsafeReason);

        String status = lastResult.display(occupied);
        // An empty slot shows only its status, with no trade or restock times.
        if (!occupied) return status;

        // A tick of zero or less counts as "never happened", so a fresh slot reads "No trades
        // yet".
        String trade = lastTrade <= 0L
                ? "No trades yet"
                : "Last trade %s".formatted(elapsed(lastTrade, gameTime));
        String restock = lastRestock <= 0L
                ? "Restock pending"
                : "Restocked %s".formatted(elapsed(lastRestock, gameTime));
        return status + " · " + trade + " · " + restock;
    }

    private static String elapsed(long eventTick, long gameTime) {
        // Negative gaps, where the event tick lies after gameTime, are clamped to 0 and show as
        // "just now". Division assumes 20 ticks per second, e.g. 90,000 ticks is 4,500 s, which
        // prints "1h 15m ago".
        long seconds = Math.max(0L, gameTime - eventTick) / TICKS_PER_SECOND;
        if (seconds == 0L) return "just now";
        if (seconds < SECONDS_PER_MINUTE) return seconds + "s ago";
        if (seconds < SECONDS_PER_HOUR) {
            return "%dm %ds ago".formatted(seconds / SECONDS_PER_MINUTE, seconds % SECONDS_PER_MINUTE);
        }
        if (seconds < SECONDS_PER_DAY) {
            return "%dh %dm ago".formatted(seconds / SECONDS_PER_HOUR, seconds % SECONDS_PER_HOUR / SECONDS_PER_MINUTE);
        }
        return "%dd %dh ago".formatted(seconds / SECONDS_PER_DAY, seconds % SECONDS_PER_DAY / SECONDS_PER_HOUR);
    }

    private static String friendlyReason(String reason) {
        if (reason.isBlank()) return "unknown transaction error";
        // Strips the variant suffixes so related codes share one phrase, e.g.
        // "concurrent_input_change_ambiguous" maps to the same text as "concurrent_input_change".
        String base = reason.replace("_rollback_incomplete", "").replace("_ambiguous", "");
        return switch (base) {
            case "concurrent_input_change" -> "AE2 inputs changed during the trade";
            case "input_simulation_exception" -> "AE2 input check failed";
            case "input_extraction_exception" -> "AE2 input extraction failed";
            case "payment_journal_exception" -> "the payment record could not be saved";
            case "output_publication_exception" -> "the trade output could not be saved";
            case "transaction_journal_quarantined" -> "the transaction record was quarantined";
            case "transaction_journal_undecodable" -> "the transaction record could not be read";
            case "transaction_requires_reconciliation" -> "the transaction must be checked by an operator";
            case "pending_output_invalid" -> "the pending output is invalid";
            case "pending_output_undecodable" -> "the pending output could not be read";
            case "pending_output_journal_invalid" -> "the pending output record is invalid";
            case "pending_output_journal_mismatch" -> "the pending output does not match its record";
            case "pending_output_without_recoverable_journal" -> "the pending output has no recovery record";
            // Unlisted codes fall through to a mechanical conversion instead of being rejected.
            default -> sentence(base);
        };
    }

    /**
     * Underscores and colons become spaces, runs of whitespace collapse, and the first letter is
     * capitalised, e.g. "state:foo_bar" becomes "State foo bar". A reason that is only a suffix,
     * such as "_ambiguous", ends up empty here and prints "Unknown status".
     */
    private static String sentence(String internal) {
        String text = internal.toLowerCase(Locale.ROOT).replace('_', ' ').replace(':', ' ').trim()
                .replaceAll("\\s+", " ");
        if (text.isEmpty()) return "Unknown status";
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    private TradeStatusText() {}
}
