/*
 * Stores, as NBT, the state of one villager trade: a random id, the source, the current phase, the
 * AE2 input stacks, a snapshot of the villager after the trade, the output item, the trade tick
 * and a result id. prepare starts a new trade in PREPARED, migratePending wraps an older stored
 * output as OUTPUT_PENDING, load restores a saved record and save writes it back. The phase
 * advances through markPaymentExtracted, markOutputPending and beginDelivery, and each rejects an
 * unexpected current phase with IllegalStateException. Every time the output is encoded, it is
 * decoded again straight away, so an unreadable stack fails with IllegalArgumentException when it
 * is written or loaded, not at delivery.
 */
package net.ixlatia.metrading.core;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Durable phase record for one villager trade from preparation through AE2 delivery. */
public final class TradeTransactionJournal {
    /**
     * load rejects any stored schema_version above this value and any value below 1.
     */
    public static final int SCHEMA_VERSION = 1;

    public enum Source { DIRECT, PATTERN, LEGACY_PENDING }
    public enum Phase {
        PREPARED, PAYMENT_EXTRACTED, OUTPUT_PENDING, DELIVERY_IN_PROGRESS, DELIVERY_COMPLETE;

        /**
         * Treats every phase except DELIVERY_COMPLETE as unfinished.
         */
        public boolean requiresOperatorReconciliation() { return this != DELIVERY_COMPLETE; }
    }

    private final UUID id;
    private final Source source;
    private Phase phase;
    /**
     * Each entry is an encoded generic stack, and load requires each to hold an item key with a
     * positive amount. The list is empty for migrated legacy records.
     */
    private final ListTag inputs;
    /**
     * Null only for LEGACY_PENDING records, because prepare requires a snapshot and load demands
     * one for DIRECT and PATTERN.
     */
    private final @Nullable CompoundTag postVillager;
    /**
     * Not final because markOutputPending replaces it with the amount still owed.
     */
    private CompoundTag output;
    private final long tradeTime;
    private final String result;

    private TradeTransactionJournal(
            UUID id,
            Source source,
            Phase phase,
            ListTag inputs,
            @Nullable CompoundTag postVillager,
            CompoundTag output,
            long tradeTime,
            String result
    ) {
        this.id = Objects.requireNonNull(id, "id");
        this.source = Objects.requireNonNull(source, "source");
        this.phase = Objects.requireNonNull(phase, "phase");
        // Stores copies of the tags, so later changes to the caller's tags do not alter the
        // record.
        this.inputs = inputs.copy();
        this.postVillager = postVillager == null ? null : postVillager.copy();
        this.output = output.copy();
        this.tradeTime = tradeTime;
        // A null result becomes "trade_committed", the id of TradeResult.TRADE_COMMITTED.
        this.result = Objects.requireNonNullElse(result, "trade_committed");
    }

    /**
     * Encodes the output first, so an empty or unencodable output throws before any inputs are
     * converted. Every call gets a new random id and starts in PREPARED.
     */
    public static TradeTransactionJournal prepare(
            Source source,
            CompoundTag postVillager,
            ItemStack output,
            List<TransactionCoordinator.Stack<AEItemKey>> inputs,
            long tradeTime,
            String result,
            HolderLookup.Provider registries
    ) {
        Objects.requireNonNull(postVillager, "postVillager");
        Objects.requireNonNull(inputs, "inputs");
        CompoundTag encodedOutput = encodeOutput(output, registries);
        var encodedInputs = new ListTag();
        for (var input : inputs) {
            encodedInputs.add(VersionCompat.writeGenericStack(
                    new GenericStack(input.key(), input.amount()),
                    registries
            ));
        }
        return new TradeTransactionJournal(
                UUID.randomUUID(),
                source,
                Phase.PREPARED,
                encodedInputs,
                postVillager,
                encodedOutput,
                tradeTime,
                result
        );
    }

    /**
     * Decoding and then re-encoding writes the old tag in the current stack format. The record has
     * no inputs, no villager snapshot and a trade time of 0.
     */
    public static TradeTransactionJournal migratePending(
            CompoundTag rawOutput,
            HolderLookup.Provider registries
    ) {
        ItemStack decoded = decodeOutput(rawOutput, registries);
        return new TradeTransactionJournal(
                UUID.randomUUID(),
                Source.LEGACY_PENDING,
                Phase.OUTPUT_PENDING,
                new ListTag(),
                null,
                encodeOutput(decoded, registries),
                0L,
                "legacy_pending_migrated"
        );
    }

    /**
     * Throws IllegalArgumentException with a short reason code for each structural problem,
     * instead of building a partial record.
     */
    public static TradeTransactionJournal load(CompoundTag tag, HolderLookup.Provider registries) {
        // A record with no schema_version is read as version 1.
        int version = Nbt.has(tag, "schema_version", Tag.TAG_INT)
                ? Nbt.getInt(tag, "schema_version")
                : 1;
        if (version < 1 || version > SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported_schema_" + version);
        }
        // A missing id is replaced with a new random one, so the record can still be saved and
        // loaded.
        UUID id = Objects.requireNonNullElseGet(Nbt.getUUID(tag, "id"), UUID::randomUUID);
        Source source;
        Phase phase;
        // Names are upper-cased before valueOf, so both save's uppercase names and lowercase names
        // load. An unknown name is rethrown as invalid_journal_enum.
        try {
            source = Source.valueOf(Nbt.getString(tag, "source").toUpperCase(Locale.ROOT));
            phase = Phase.valueOf(Nbt.getString(tag, "phase").toUpperCase(Locale.ROOT));
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("invalid_journal_enum", exception);
        }
        if (!Nbt.has(tag, "output", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("missing_output");
        }
        CompoundTag output = Nbt.getCompound(tag, "output").copy();
        // Decoded only to check it; the result is discarded and the raw copy is kept.
        decodeOutput(output, registries);

        ListTag inputs = Nbt.has(tag, "inputs", Tag.TAG_LIST)
                ? Nbt.getList(tag, "inputs").copy()
                : new ListTag();
        // Checks every input entry by decoding it. The first bad entry, whether undecodable, not
        // an item or with an amount of zero or less, fails with its index, e.g. "invalid_input_2".
        for (int i = 0; i < inputs.size(); i++) {
            GenericStack stack = VersionCompat.readGenericStack(Nbt.getCompound(inputs, i), registries);
            if (stack == null || !(stack.what() instanceof AEItemKey) || stack.amount() <= 0) {
                throw new IllegalArgumentException("invalid_input_" + i);
            }
        }
        CompoundTag postVillager = Nbt.copyCompound(tag, "post_villager");
        // Direct and pattern trades need the post-trade villager snapshot; legacy records may lack
        // it.
        if ((source == Source.DIRECT || source == Source.PATTERN) && postVillager == null) {
            throw new IllegalArgumentException("missing_post_villager");
        }
        return new TradeTransactionJournal(
                id,
                source,
                phase,
                inputs,
                postVillager,
                output,
                Nbt.getLong(tag, "trade_time"),
                Nbt.getString(tag, "result")
        );
    }

    /**
     * Always writes the current schema version and omits post_villager when it is null, which load
     * accepts only for LEGACY_PENDING.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema_version", SCHEMA_VERSION);
        Nbt.putUUID(tag, "id", id);
        tag.putString("source", source.name());
        tag.putString("phase", phase.name());
        tag.put("inputs", inputs.copy());
        if (postVillager != null) tag.put("post_villager", postVillager.copy());
        tag.put("output", output.copy());
        tag.putLong("trade_time", tradeTime);
        tag.putString("result", result);
        return tag;
    }

    public UUID id() {
        return id;
    }

    public Source source() {
        return source;
    }

    public Phase phase() {
        return phase;
    }

    public long tradeTime() {
        return tradeTime;
    }

    public String result() {
        return result;
    }

    /**
     * Returns a copy, so editing the result does not change the stored snapshot.
     */
    public @Nullable CompoundTag postVillager() {
        return postVillager == null ? null : postVillager.copy();
    }

    public int inputEntryCount() {
        return inputs.size();
    }

    /**
     * Decodes the stored tag on each call, so each caller gets its own new stack.
     */
    public ItemStack output(HolderLookup.Provider registries) {
        return decodeOutput(output, registries);
    }

    public void markPaymentExtracted() {
        requirePhase(Phase.PREPARED);
        phase = Phase.PAYMENT_EXTRACTED;
    }

    /**
     * Allowed after payment, during delivery, or again while already pending, so a caller can
     * record a smaller remainder more than once.
     */
    public void markOutputPending(ItemStack remaining, HolderLookup.Provider registries) {
        if (phase != Phase.PAYMENT_EXTRACTED
                && phase != Phase.DELIVERY_IN_PROGRESS
                && phase != Phase.OUTPUT_PENDING) {
            throw new IllegalStateException("cannot mark output pending from " + phase);
        }
        // Encoding happens before the phase changes, so an empty or invalid remainder throws and
        // leaves both the phase and the previous output untouched.
        output = encodeOutput(remaining, registries);
        phase = Phase.OUTPUT_PENDING;
    }

    public void beginDelivery() {
        requirePhase(Phase.OUTPUT_PENDING);
        phase = Phase.DELIVERY_IN_PROGRESS;
    }

    /**
     * Requires the same item and data and an identical count, so a stack that differs only in size
     * does not match.
     */
    public boolean matches(ItemStack stack, HolderLookup.Provider registries) {
        ItemStack recorded = output(registries);
        return VersionCompat.sameItemSameData(recorded, stack)
                && recorded.getCount() == stack.getCount();
    }

    /**
     * Reports the input count and enum names in lowercase, but not the output or the villager
     * data.
     */
    public String diagnostic() {
        return "id=%s,source=%s,phase=%s,inputs=%d".formatted(
                id,
                source.name().toLowerCase(Locale.ROOT),
                phase.name().toLowerCase(Locale.ROOT),
                inputs.size()
        );
    }

    private void requirePhase(Phase expected) {
        if (phase != expected) throw new IllegalStateException("expected " + expected + ", was " + phase);
    }

    /**
     * Rejects null or empty stacks and any encoding that is not a compound. It then decodes the
     * result once, so an encoding that cannot be read back never gets stored.
     */
    private static CompoundTag encodeOutput(ItemStack stack, HolderLookup.Provider registries) {
        if (stack == null || stack.isEmpty()) throw new IllegalArgumentException("empty_output");
        Tag encodedTag = VersionCompat.saveStack(stack, registries);
        if (!(encodedTag instanceof CompoundTag encoded)) {
            throw new IllegalArgumentException("non_compound_output");
        }
        decodeOutput(encoded, registries);
        return encoded.copy();
    }

    private static ItemStack decodeOutput(CompoundTag encoded, HolderLookup.Provider registries) {
        ItemStack decoded = VersionCompat.parseStack(encoded, registries);
        // An empty stack after parsing is treated as an unreadable encoding.
        if (decoded.isEmpty()) throw new IllegalArgumentException("undecodable_output");
        return decoded;
    }
}
