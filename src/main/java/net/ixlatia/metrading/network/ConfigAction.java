package net.ixlatia.metrading.network;

/** Closed, bounded control-surface action set; unknown ids map to null. */
public enum ConfigAction {
    REFRESH, SET_MODE, SET_STOCK, SET_OFFER, SET_PATTERNS, REMOVE_VILLAGER;

    /**
     * Ids are ordinals, so reordering or inserting constants changes the wire meaning;
     * out-of-range ids give null.
     */
    public static ConfigAction byId(int id) {
        ConfigAction[] values = values();
        return id >= 0 && id < values.length ? values[id] : null;
    }
}
