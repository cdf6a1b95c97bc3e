package net.ixlatia.metrading.network;

/** Closed, bounded control-surface action set for one selected villager offer. */
public enum OfferConfigAction {
    SELECT_OFFER(0),
    SET_MODE(1),
    SET_STOCK(2),
    SET_PATTERN(3);

    private final int id;

    OfferConfigAction(int id) { this.id = id; }

    public int id() { return id; }

    /**
     * Matches explicit ids, not ordinals, so constants may be reordered safely; unknown ids give
     * null.
     */
    public static OfferConfigAction byId(int id) {
        for (OfferConfigAction action : values()) if (action.id == id) return action;
        return null;
    }
}
