package net.ixlatia.metrading.core;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Checks that each owned input, position by position, holds exactly one key
 * equal to the required key with exactly the required amount.
 */
final class ExactInputOwnership {
    /**
     * Amounts must be positive, so a zero or negative requirement fails at construction.
     */
    record Required<T>(T key, long amount) {
        Required {
            Objects.requireNonNull(key, "key");
            if (amount <= 0L) throw new IllegalArgumentException("amount must be positive");
        }
    }

    static <T> boolean matches(List<Required<T>> expected, List<Map<T, Long>> owned) {
        if (expected.size() != owned.size()) return false;
        for (int i = 0; i < expected.size(); i++) {
            Required<T> required = expected.get(i);
            Map<T, Long> actual = owned.get(i);
            // Exactly one key is allowed: a correct amount alongside any extra key still fails.
            if (actual.size() != 1 || actual.getOrDefault(required.key(), 0L) != required.amount()) return false;
            if (actual.values().stream().anyMatch(amount -> amount == null || amount <= 0L)) return false;
        }
        return true;
    }

    private ExactInputOwnership() {
    }
}
