package net.ixlatia.metrading.core;

import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Commits pattern-module automation in a fixed order.
 *
 * <p>The journaled overload guards its operations against exceptions, and distinguishes every
 * ambiguous failure boundary so the caller can persist explicit reconciliation state.</p>
 */
public final class PatternCommitCoordinator {
    public enum Result {
        COMMITTED,
        /** Materialization failed before any source depletion. */
        PREPARATION_FAILED,
        /** Resources may or may not have left their source; do not re-pay automatically. */
        CONSUMPTION_AMBIGUOUS,
        /** Depletion happened, but its payment boundary cannot be proven. */
        PAYMENT_MARKER_AMBIGUOUS,
        /** Payment happened, but publication to a recipient cannot be proven. */
        PUBLICATION_AMBIGUOUS;

        public boolean committed() {
            return this == COMMITTED;
        }

        public boolean requiresReconciliation() {
            return this == CONSUMPTION_AMBIGUOUS
                    || this == PAYMENT_MARKER_AMBIGUOUS
                    || this == PUBLICATION_AMBIGUOUS;
        }
    }

    /**
     * This overload publishes before consuming inputs and guards nothing, so an exception from
     * publish or consume propagates with no record of progress.
     */
    public boolean execute(
            BooleanSupplier materialize,
            Runnable publish,
            Runnable consumeInputs) {
        Objects.requireNonNull(materialize, "materialize");
        Objects.requireNonNull(publish, "publish");
        Objects.requireNonNull(consumeInputs, "consumeInputs");
        if (!materialize.getAsBoolean()) {
            return false;
        }
        publish.run();
        consumeInputs.run();
        return true;
    }

    /**
     * Materializes, consumes the inputs, records the payment and then publishes, reporting the
     * step at which a failure occurred.
     */
    public Result executeJournaled(
            BooleanSupplier materialize,
            BooleanSupplier consumeInputs,
            Runnable paymentCommitted,
            Runnable publish) {
        Objects.requireNonNull(materialize, "materialize");
        Objects.requireNonNull(consumeInputs, "consumeInputs");
        Objects.requireNonNull(paymentCommitted, "paymentCommitted");
        Objects.requireNonNull(publish, "publish");
        // Materialization runs before anything leaves its source, so failing here, including by
        // exception, is a clean PREPARATION_FAILED.
        try {
            if (!materialize.getAsBoolean()) {
                return Result.PREPARATION_FAILED;
            }
        } catch (RuntimeException exception) {
            return Result.PREPARATION_FAILED;
        }
        // A false return is also treated as ambiguous, since a partial consumption cannot be told
        // apart from none.
        try {
            if (!consumeInputs.getAsBoolean()) {
                return Result.CONSUMPTION_AMBIGUOUS;
            }
        } catch (RuntimeException exception) {
            return Result.CONSUMPTION_AMBIGUOUS;
        }
        // The payment marker is recorded before publishing, so a failed publish is still known to
        // have been paid for.
        try {
            paymentCommitted.run();
        } catch (RuntimeException exception) {
            return Result.PAYMENT_MARKER_AMBIGUOUS;
        }
        try {
            publish.run();
        } catch (RuntimeException exception) {
            return Result.PUBLICATION_AMBIGUOUS;
        }
        return Result.COMMITTED;
    }
}
