package net.ixlatia.metrading.network;

import net.ixlatia.metrading.core.AutomationMode;

/** Server-side checks for values received from a client. Pure and testable. */
public final class ConfigValidation {
    public static final long MIN_STOCK = 1L;
    public static final long MAX_STOCK = 1_000_000_000L;
    public static final int MAX_TRANSMITTED_OFFERS = 32;
    public static final int MAX_OFFER_INDEX = 1023;
    public static final int MAX_ITEM_DISPLAY_COUNT = 1_000_000_000;
    /** Upper bound on persisted per-offer configurations. */
    public static final int MAX_PERSISTED_OFFER_CONFIGS = 1024;
    /**
     * Squared distance, compared against 8 blocks.
     */
    public static final double MAX_INTERACTION_DISTANCE_SQUARED = 64.0;

    public static boolean validStock(long stock) { return stock >= MIN_STOCK && stock <= MAX_STOCK; }

    /**
     * Takes a long so raw client values can be checked before narrowing.
     */
    public static boolean validMode(long mode) {
        return mode >= 0 && mode < AutomationMode.values().length;
    }

    /**
     * Non-array stations accept only slot 0; array stations accept 0..slotCount-1.
     */
    public static boolean validSlot(boolean array, int slot, int slotCount) {
        return array ? slot >= 0 && slot < slotCount : slot == 0;
    }

    /** Offer indices must stay within 0..MAX_OFFER_INDEX. */
    public static boolean validOfferValue(long offerIndex) {
        return offerIndex >= 0 && offerIndex <= MAX_OFFER_INDEX;
    }

    /** Accept only empty display placeholders or a well-formed namespaced item id with a finite count. */
    public static boolean validItemDisplay(String itemId, int count) {
        if (itemId == null) return false;
        if (itemId.isEmpty()) return count == 0;
        // Ids must be lowercase namespace:path, e.g. "ns:item_1" with count 1..1,000,000,000.
        return count >= 1 && count <= MAX_ITEM_DISPLAY_COUNT
                && itemId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+");
    }

    public static boolean validBooleanValue(long value) { return value == 0 || value == 1; }

    private ConfigValidation() {
    }
}
