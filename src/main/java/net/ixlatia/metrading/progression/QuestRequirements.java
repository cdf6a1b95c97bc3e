/*
 * Turns a list of "tier=quest" strings into a per-tier map of quest names plus a list of error
 * messages. Each entry is checked by isValidEntry, its key resolved through TradingTier.parse, and
 * the first requirement seen for a tier is kept. Both results are returned as immutable copies
 * inside Parsed.
 */
package net.ixlatia.metrading.progression;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Parses {@code tier=quest} config entries into per-tier quest requirements. */
public final class QuestRequirements {

    private QuestRequirements() {
    }

    /**
     * Accepts only a String whose text before the first '=' names a tier and whose text after it
     * is not blank; "t2 = Quest" passes, while "=Quest", "t1=", "t1=  " and "t4=Quest" fail.
     */
    public static boolean isValidEntry(Object value) {
        if (!(value instanceof String entry)) return false;
        int separator = entry.indexOf('=');
        if (separator <= 0 || separator == entry.length() - 1) return false;
        return TradingTier.parse(entry.substring(0, separator).trim()).isPresent()
                && !entry.substring(separator + 1).trim().isEmpty();
    }

    public static Parsed parse(List<? extends String> entries) {
        Map<TradingTier, String> parsed = new EnumMap<>(TradingTier.class);
        List<String> errors = new ArrayList<>();
        for (String rawEntry : entries) {
            if (!isValidEntry(rawEntry)) {
                errors.add("Expected t1|t2|t3=FTB Quest name, got '" + rawEntry + "'");
                continue;
            }
            int separator = rawEntry.indexOf('=');
            String key = rawEntry.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            // orElseThrow cannot fire here, because isValidEntry already confirmed that this key
            // parses.
            TradingTier tier = TradingTier.parse(key).orElseThrow();
            String requirement = rawEntry.substring(separator + 1).trim();
            // putIfAbsent keeps the first value, so "t1=A" then "t1=B" leaves t1 mapped to A and
            // adds one error.
            if (parsed.putIfAbsent(tier, requirement) != null) {
                errors.add("More than one quest requirement was configured for " + tier.configKey());
            }
        }
        // Bad entries add errors without stopping the loop, so the valid entries are still
        // returned.
        return new Parsed(Map.copyOf(parsed), List.copyOf(errors));
    }

    public record Parsed(Map<TradingTier, String> requirements, List<String> errors) {

        public boolean valid() {
            return errors.isEmpty();
        }

        /**
         * Returns null when no requirement was configured for the tier.
         */
        public String requirementFor(TradingTier tier) {
            return requirements.get(tier);
        }
    }
}
