/*
 * Static bind and pair permission checks; any null UUID denies.
 */
package net.ixlatia.metrading.core;

import java.util.UUID;

public final class ArrayLinkSecurity {
    public static boolean mayBind(UUID targetOwner, UUID actor, boolean operator) {
        return targetOwner != null && actor != null
                && (operator || targetOwner.equals(actor));
    }

    public static boolean mayPair(UUID linkOwner, UUID cardOwner, UUID targetOwner, UUID actor,
            boolean operator) {
        // Card owner must equal target owner even for an operator; the operator flag waives only
        // the need for the actor to own both link and card.
        return linkOwner != null && cardOwner != null && targetOwner != null && actor != null
                && cardOwner.equals(targetOwner)
                && (operator || (linkOwner.equals(actor) && cardOwner.equals(actor)));
    }

    private ArrayLinkSecurity() {}
}
