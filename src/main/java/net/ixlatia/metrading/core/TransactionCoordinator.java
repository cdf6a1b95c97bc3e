/*
 * Runs an all-or-nothing exchange against a key-addressed storage. Inputs are merged per key and
 * checked by simulation. Then the transition is prepared, the inputs are extracted, and the
 * transition is published. A failure before extraction returns a plain failure. A failure during
 * extraction puts back what was already removed. A failure after every input is taken reports the
 * whole payment as debt to reconcile. deliverPending separately inserts one output and returns
 * whatever part was not accepted.
 */
package net.ixlatia.metrading.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Generic extract-then-commit transaction over a key-addressed storage. */
public final class TransactionCoordinator<K> {
	public interface Storage<K> {
		/** @return amount that can currently be extracted. */
		long simulateExtract(K key, long amount);

		/** @return amount actually removed. */
		long extract(K key, long amount);

		/** @return amount actually accepted. */
		long insert(K key, long amount);
	}

	public interface StateTransition {
		/** Prepares the next state; returning false aborts before any input is extracted. */
		boolean materialize();

		/** Called only after every required input has been extracted. */
		default void paymentCommitted() {
		}

		/** The commit point: publishes the materialized state. */
		void publish();
	}

	public record Stack<K>(K key, long amount) {
		public Stack {
			Objects.requireNonNull(key, "key");
			if (amount <= 0) {
				throw new IllegalArgumentException("amount");
			}
		}
	}

	/**
	 * restoredInputs holds amounts put back into storage, and inputDebt holds amounts removed but
	 * not returned. Both lists are copied, so later changes to the caller's lists do not affect
	 * the record.
	 */
	public record Rollback<K>(List<Stack<K>> restoredInputs, List<Stack<K>> inputDebt) {
		public Rollback {
			restoredInputs = List.copyOf(restoredInputs);
			inputDebt = List.copyOf(inputDebt);
		}

		public static <K> Rollback<K> none() {
			return new Rollback<>(List.of(), List.of());
		}

		public boolean complete() {
			return inputDebt.isEmpty();
		}
	}

	/**
	 * requiresReconciliation is true whenever storage may no longer match the accounting, so the
	 * reason and rollback lists must then be checked.
	 */
	public record Result<K>(boolean committed, String reason, Rollback<K> rollback, boolean requiresReconciliation) {
		public Result {
			Objects.requireNonNull(reason);
			Objects.requireNonNull(rollback);
		}

		public static <K> Result<K> ok() {
			return new Result<>(true, "committed", Rollback.none(), false);
		}

		public static <K> Result<K> fail(String reason) {
			return new Result<>(false, reason, Rollback.none(), false);
		}

		public static <K> Result<K> unsafe(String reason, Rollback<K> rollback) {
			return new Result<>(false, reason, rollback, true);
		}
	}

	public Result<K> execute(Storage<K> storage, List<Stack<K>> inputs, StateTransition transition) {
		Objects.requireNonNull(storage, "storage");
		Objects.requireNonNull(inputs, "inputs");
		Objects.requireNonNull(transition, "transition");

		final List<Stack<K>> aggregated;
		try {
			// Merging lets simulation check the total per key. For example, stacks A:3 and A:4
			// become A:7. If the sum overflows a long, the exchange fails before storage is
			// touched.
			aggregated = aggregate(inputs);
		} catch (ArithmeticException ignored) {
			return Result.fail("input_amount_overflow");
		}

		try {
			for (Stack<K> input : aggregated) {
				// A simulated result either below or above the requested amount fails. Nothing has
				// been extracted yet, so no rollback is needed.
				if (storage.simulateExtract(input.key(), input.amount()) != input.amount()) {
					return Result.fail("missing_input");
				}
			}
		} catch (RuntimeException exception) {
			return Result.fail("input_simulation_exception");
		}

		final boolean materialized;
		try {
			// Materialization runs after simulation and before extraction, so returning false or
			// throwing leaves storage unchanged.
			materialized = transition.materialize();
		} catch (RuntimeException exception) {
			return Result.fail("state_materialization_exception");
		}
		if (!materialized) {
			return Result.fail("state_materialization_failed");
		}

		ArrayList<Stack<K>> removed = new ArrayList<>();
		for (Stack<K> input : aggregated) {
			final long got;
			try {
				got = storage.extract(input.key(), input.amount());
			} catch (RuntimeException exception) {
				return rollback(storage, removed, "input_extraction_exception", true);
			}
			// The reported amount is clamped into the range from zero to the request, so only what
			// was plausibly removed is later reinserted. For a request of 5, a report of 7 records
			// 5, and a report of -1 records nothing.
			long confirmed = Math.max(0L, Math.min(got, input.amount()));
			if (confirmed > 0) {
				removed.add(new Stack<>(input.key(), confirmed));
			}
			if (got != input.amount()) {
				// A short count such as 3 of 5 is an ordinary concurrent change. A negative or
				// excess count also forces reconciliation.
				boolean ambiguousAmount = got < 0 || got > input.amount();
				return rollback(storage, removed, "concurrent_input_change", ambiguousAmount);
			}
		}

		try {
			transition.paymentCommitted();
		} catch (RuntimeException exception) {
			// Inputs are already extracted; the whole payment is reported as debt for reconciliation.
			return paymentUnsafe("payment_journal_exception", aggregated);
		}

		try {
			transition.publish();
		} catch (RuntimeException exception) {
			// No compensation after this point; the payment needs reconciliation.
			return paymentUnsafe("output_publication_exception", aggregated);
		}
		return Result.ok();
	}

	/** @return the exact unsent residual, or null if the output is complete. */
	public Stack<K> deliverPending(Storage<K> storage, Stack<K> pending) {
		Objects.requireNonNull(storage, "storage");
		Objects.requireNonNull(pending, "pending");
		// Insert's return is clamped to the pending amount. For pending 10, a return of 4 leaves a
		// residual of 6, and a return of 12 counts as 10, which gives null. Exceptions from insert
		// propagate to the caller.
		long inserted = Math.max(0L, Math.min(pending.amount(), storage.insert(pending.key(), pending.amount())));
		long remaining = pending.amount() - inserted;
		return remaining == 0 ? null : new Stack<>(pending.key(), remaining);
	}

	static <K> List<Stack<K>> aggregate(List<Stack<K>> inputs) {
		Map<K, Long> totals = new LinkedHashMap<>();
		for (Stack<K> input : inputs) {
			Objects.requireNonNull(input, "input");
			// addExact throws ArithmeticException on overflow. LinkedHashMap keeps first-seen key
			// order, which also fixes the extraction order.
			totals.merge(input.key(), input.amount(), Math::addExact);
		}
		return totals.entrySet().stream()
				.map(entry -> new Stack<>(entry.getKey(), entry.getValue()))
				.toList();
	}

	private Result<K> paymentUnsafe(String reason, List<Stack<K>> payment) {
		return Result.unsafe(reason, new Rollback<>(List.of(), payment));
	}

	/**
	 * Each removed stack is reinserted in order. A throwing insert turns the whole stack into debt
	 * and marks the result ambiguous. Ambiguity takes precedence over incomplete rollback. Only an
	 * exact, unforced restore of everything yields a failure without reconciliation.
	 */
	private Result<K> rollback(Storage<K> storage, List<Stack<K>> removed, String reason, boolean forceReconciliation) {
		ArrayList<Stack<K>> restored = new ArrayList<>();
		ArrayList<Stack<K>> inputDebt = new ArrayList<>();
		boolean ambiguous = forceReconciliation;
		for (Stack<K> stack : removed) {
			final long reported;
			try {
				reported = storage.insert(stack.key(), stack.amount());
			} catch (RuntimeException exception) {
				inputDebt.add(stack);
				ambiguous = true;
				continue;
			}
			long restoredAmount = Math.max(0L, Math.min(stack.amount(), reported));
			if (reported < 0 || reported > stack.amount()) {
				ambiguous = true;
			}
			if (restoredAmount > 0) {
				restored.add(new Stack<>(stack.key(), restoredAmount));
			}
			if (restoredAmount < stack.amount()) {
				inputDebt.add(new Stack<>(stack.key(), stack.amount() - restoredAmount));
			}
		}
		Rollback<K> accounting = new Rollback<>(restored, inputDebt);
		if (ambiguous) {
			return Result.unsafe(reason + "_ambiguous", accounting);
		}
		if (!accounting.complete()) {
			return Result.unsafe(reason + "_rollback_incomplete", accounting);
		}
		return new Result<>(false, reason, accounting, false);
	}
}
