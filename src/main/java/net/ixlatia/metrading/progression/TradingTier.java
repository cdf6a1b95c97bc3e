/*
 * Defines three trading tiers, each with a config key and a display name, and maps config text to
 * a tier.
 */
package net.ixlatia.metrading.progression;

import java.util.Locale;
import java.util.Optional;

/** The three trading progression tiers. */
public enum TradingTier {
    T1("t1", "ME Trade Interface"),
    T2("t2", "Auto Trade Interface"),
    T3("t3", "Trading Array");

    private final String configKey;
    private final String displayName;

    TradingTier(String configKey, String displayName) {
        this.configKey = configKey;
        this.displayName = displayName;
    }

    public String configKey() {
        return configKey;
    }

    public String displayName() {
        return displayName;
    }

    public static Optional<TradingTier> parse(String key) {
        // Trimming and lower-casing with Locale.ROOT lets " T1 " and "TRADING-ARRAY" match. Each
        // tier also accepts underscore and hyphen spellings, and any other text gives an empty
        // Optional.
        return switch (key.trim().toLowerCase(Locale.ROOT)) {
            case "t1", "trade_interface", "trade-interface" -> Optional.of(T1);
            case "t2", "auto_trade_interface", "auto-trade-interface" -> Optional.of(T2);
            case "t3", "trading_array", "trading-array" -> Optional.of(T3);
            default -> Optional.empty();
        };
    }
}
