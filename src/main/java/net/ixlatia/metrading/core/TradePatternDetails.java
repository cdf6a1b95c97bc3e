/*
 * An ME processing pattern for one villager trade, bound to a machine by terminal UUID, slot index
 * and offer index. encodeNative builds an AE2 processing pattern stack and writes the trade
 * binding into it. binding reads that binding back. decodeLegacy, registered once as a decoder for
 * the mod's own pattern item, rebuilds a full TradePatternDetails from the same data. The static
 * helpers let a machine accept pushed patterns with a matching contract, check that pushed holders
 * carry exactly the inputs, list those inputs as journal entries and consume them.
 */
package net.ixlatia.metrading.core;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.IPatternDetailsDecoder;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Trade pattern bound to one terminal slot and villager offer, with exact item inputs and one output. */
public final class TradePatternDetails implements IPatternDetails {
    /**
     * Tag keys for the trade data; inputs are stored under numbered keys input_0 and input_1.
     */
    private static final String TERMINAL = "terminal", SLOT = "slot", OFFER = "offer", INPUT_COUNT = "input_count", OUTPUT = "output";
    /**
     * Guards against registering the decoder twice; it is only touched inside the synchronized
     * registration method.
     */
    private static boolean legacyDecoderRegistered;
    /**
     * The definition alone drives equals and hashCode.
     */
    private final AEItemKey definition;
    private final UUID terminalId;
    private final int slotIndex, offerIndex;
    private final IInput[] inputs;
    private final List<GenericStack> outputs;

    private TradePatternDetails(AEItemKey definition, UUID terminalId, int slotIndex, int offerIndex, List<GenericStack> costs, GenericStack output) {
        this.definition = Objects.requireNonNull(definition);
        this.terminalId = Objects.requireNonNull(terminalId);
        this.slotIndex = slotIndex; this.offerIndex = offerIndex;
        // Each cost becomes an ExactInput whose multiplier carries the cost amount.
        this.inputs = costs.stream().map(ExactInput::new).toArray(IInput[]::new);
        this.outputs = List.of(output);
    }

    public static ItemStack encodeNative(Level level, UUID terminalId, int slotIndex, int offerIndex, List<GenericStack> costs, GenericStack output) {
        // The stack starts as AE2's processing pattern for the same inputs and output, and the
        // trade binding is written on top of it.
        ItemStack stack = PatternDetailsHelper.encodeProcessingPattern(costs, List.of(output));
        StackData.TRADE_PATTERN.write(stack, writeData(level, terminalId, slotIndex, offerIndex, costs, output));
        VersionCompat.setCustomName(stack, Component.translatable("item.metrading.encoded_trade_pattern"));
        return stack;
    }

    public static @Nullable Binding binding(@Nullable AEItemKey definition) {
        if (definition == null) return null;
        CompoundTag data = StackData.TRADE_PATTERN.read(definition.toStack());
        if (data == null) return null;
        try {
            // A terminal UUID and an offer index are required, while the slot is optional.
            if (Nbt.getUUID(data, TERMINAL) == null || !data.contains(OFFER)) return null;
            int slot = data.contains(SLOT) ? Nbt.getInt(data, SLOT) : -1;
            int offer = Nbt.getInt(data, OFFER);
            // A missing slot becomes -1, which is accepted; SLOT_COUNT or above and any negative
            // offer index are rejected.
            return slot < -1 || slot >= TradingArrayBlockEntity.SLOT_COUNT || offer < 0 ? null : new Binding(Nbt.getUUID(data, TERMINAL), slot, offer);
        } catch (RuntimeException ignored) { return null; }
    }

    public static @Nullable TradePatternDetails decodeLegacy(@Nullable AEItemKey definition, Level level) {
        // Only the mod's own trade pattern item is decoded here.
        if (definition == null || definition.getItem() != ModContent.TRADE_PATTERN.get()) return null;
        Binding binding = binding(definition);
        CompoundTag data = StackData.TRADE_PATTERN.read(definition.toStack());
        if (binding == null || data == null) return null;
        try {
            int count = Nbt.getInt(data, INPUT_COUNT);
            // One or two inputs are accepted, and every input and the output must be a positive
            // item amount, or the whole decode returns null.
            if (count < 1 || count > 2) return null;
            List<GenericStack> costs = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                GenericStack input = readStack(level, Nbt.getCompound(data, "input_" + i));
                if (input == null || input.amount() <= 0L || !(input.what() instanceof AEItemKey)) return null;
                costs.add(input);
            }
            GenericStack output = readStack(level, Nbt.getCompound(data, OUTPUT));
            return output == null || output.amount() <= 0L || !(output.what() instanceof AEItemKey) ? null
                    : new TradePatternDetails(definition, binding.terminalId(), binding.slotIndex(), binding.offerIndex(), costs, output);
        } catch (RuntimeException ignored) { return null; }
    }

    /**
     * Synchronization and the flag together ensure that repeated calls register a single decoder.
     */
    public static synchronized void registerLegacyDecoder() {
        if (legacyDecoderRegistered) return;
        PatternDetailsHelper.registerDecoder(new IPatternDetailsDecoder() {
            // Claims only the mod's pattern item, and only when it carries trade data.
            @Override public boolean isEncodedPattern(ItemStack stack) { return stack.is(ModContent.TRADE_PATTERN.get()) && StackData.TRADE_PATTERN.has(stack); }
            @Override public @Nullable IPatternDetails decodePattern(AEItemKey what, Level level) { return decodeLegacy(what, level); }
        });
        legacyDecoderRegistered = true;
    }

    /**
     * Writes the layout that binding and decodeLegacy read back: UUID, slot, offer, input count,
     * numbered inputs and output.
     */
    private static CompoundTag writeData(Level level, UUID terminalId, int slotIndex, int offerIndex, List<GenericStack> costs, GenericStack output) { var data = new CompoundTag(); Nbt.putUUID(data, TERMINAL, terminalId); data.putInt(SLOT, slotIndex); data.putInt(OFFER, offerIndex); data.putInt(INPUT_COUNT, costs.size()); for (int i = 0; i < costs.size(); i++) data.put("input_" + i, writeStack(level, costs.get(i))); data.put(OUTPUT, writeStack(level, output)); return data; }

    /**
     * Non-item keys throw, so encoding a pattern with a non-item cost or output fails.
     */
    private static CompoundTag writeStack(Level level, GenericStack stack) { if (!(stack.what() instanceof AEItemKey key)) throw new IllegalArgumentException("Trade patterns only support items"); var data = new CompoundTag(); data.put("item", VersionCompat.saveStack(key.toStack(), level.registryAccess())); data.putLong("amount", stack.amount()); return data; }

    /**
     * An unparseable item or a non-positive amount yields null, which makes decodeLegacy reject
     * the pattern.
     */
    private static @Nullable GenericStack readStack(Level level, CompoundTag data) { ItemStack stack = VersionCompat.parseStack(Nbt.getCompound(data, "item"), level.registryAccess()); AEItemKey key = AEItemKey.of(stack); long amount = Nbt.getLong(data, "amount"); return key == null || amount <= 0L ? null : new GenericStack(key, amount); }

    public UUID terminalId() { return terminalId; }
    public int slotIndex() { return slotIndex; }
    public int offerIndex() { return offerIndex; }
    @Override public AEItemKey getDefinition() { return definition; }
    @Override public IInput[] getInputs() { return inputs; }
    @Override public List<GenericStack> getOutputs() { return outputs; }
    /**
     * Returning false keeps inputs from being pushed into an external inventory instead of to the
     * machine.
     */
    @Override public boolean supportsPushInputsToExternalInventory() { return false; }
    @Override public boolean equals(Object other) { return other instanceof TradePatternDetails pattern && definition.equals(pattern.definition); }
    @Override public int hashCode() { return definition.hashCode(); }

    /**
     * Two patterns share a contract when their outputs are equal and their inputs match position
     * by position in key and multiplier, so the same inputs in a different order do not match.
     */
    public static boolean sameContract(@Nullable IPatternDetails expected, @Nullable IPatternDetails candidate) {
        if (expected == null || candidate == null || !outputs(expected).equals(outputs(candidate))) return false;
        IInput[] left = expected.getInputs();
        IInput[] right = candidate.getInputs();
        if (left.length != right.length) return false;
        for (int i = 0; i < left.length; i++) {
            GenericStack[] leftPossible = left[i].getPossibleInputs();
            GenericStack[] rightPossible = right[i].getPossibleInputs();
            // Each input must offer exactly one possible key, so patterns with alternative inputs
            // never match.
            if (leftPossible.length != 1 || rightPossible.length != 1 || left[i].getMultiplier() != right[i].getMultiplier()
                    || !leftPossible[0].what().equals(rightPossible[0].what())) return false;
        }
        return true;
    }

    static List<GenericStack> outputs(IPatternDetails pattern) { return pattern.getOutputs(); }

    /** Accepts the same definition, or another trade pattern with the same contract. */
    static boolean honors(IPatternDetails current, IPatternDetails pushed) {
        // The same definition is accepted for any pattern type; otherwise the pushed pattern must
        // be a TradePatternDetails with the same contract.
        return current.getDefinition().equals(pushed.getDefinition()) || pushed instanceof TradePatternDetails && sameContract(current, pushed);
    }

    /** Checks that the holders, one per declared input, own exactly the required inputs. */
    static boolean exactInputs(IPatternDetails pattern, KeyCounter[] holders) {
        IInput[] inputs = pattern.getInputs();
        // A null holder array or one whose length differs from the input count fails at once.
        if (holders == null || holders.length != inputs.length) return false;
        List<ExactInputOwnership.Required<AEKey>> expected = new ArrayList<>(inputs.length);
        List<Map<AEKey, Long>> owned = new ArrayList<>(holders.length);
        for (int i = 0; i < inputs.length; i++) {
            // Only the first possible input is used, which is exact for ExactInput because it
            // offers just one.
            GenericStack wanted = inputs[i].getPossibleInputs()[0];
            expected.add(new ExactInputOwnership.Required<>(wanted.what(), inputs[i].getMultiplier()));
            var slot = new HashMap<AEKey, Long>();
            for (var entry : holders[i]) {
                // Zero entries are dropped so leftover zero counts are not seen as owning an extra
                // key.
                if (entry.getLongValue() != 0L) slot.put(entry.getKey(), entry.getLongValue());
            }
            owned.add(slot);
        }
        return ExactInputOwnership.matches(expected, owned);
    }

    /** Item keys and amounts of the pattern's inputs, or null if any input is not a positive item amount. */
    static @Nullable List<TransactionCoordinator.Stack<AEItemKey>> journalInputs(IPatternDetails pattern) {
        List<TransactionCoordinator.Stack<AEItemKey>> result = new ArrayList<>();
        for (IInput input : pattern.getInputs()) {
            // For an ExactInput the possible stack has amount 1, so the per-craft count comes from
            // the multiplier.
            GenericStack wanted = input.getPossibleInputs()[0];
            if (!(wanted.what() instanceof AEItemKey key) || input.getMultiplier() <= 0L) return null;
            result.add(new TransactionCoordinator.Stack<>(key, input.getMultiplier()));
        }
        return List.copyOf(result);
    }

    /** Validates and then clears each holder; fails if a holder has a wrong amount or anything else. */
    static boolean consumeInputs(IPatternDetails pattern, KeyCounter[] holders) {
        // Unlike exactInputs, holders is not checked for null or length here, so callers must pass
        // one holder per input.
        IInput[] expected = pattern.getInputs();
        for (int i = 0; i < expected.length; i++) {
            AEKey key = expected[i].getPossibleInputs()[0].what();
            long amount = expected[i].getMultiplier();
            // A required 3 against a holder of 3 passes and empties it, while a holder of 4 fails
            // before removal; holders cleared before a failing one stay cleared.
            if (holders[i].get(key) != amount) return false;
            holders[i].remove(key, amount);
            holders[i].removeZeros();
            // Any key left after removal means the holder carried something extra, which fails the
            // consume.
            if (!holders[i].isEmpty()) return false;
        }
        return true;
    }

    /**
     * slotIndex is -1 when the stored data had no slot.
     */
    public record Binding(UUID terminalId, int slotIndex, int offerIndex) { public Binding { Objects.requireNonNull(terminalId); } }

    private static final class ExactInput implements IInput {
        private final GenericStack required;
        private final GenericStack[] possible;
        /**
         * The required amount moves into the multiplier, and the possible input has amount 1; for
         * example, 5 paper becomes paper with amount 1 and a multiplier of 5.
         */
        private ExactInput(GenericStack required) { this.required = required; possible = new GenericStack[] { new GenericStack(required.what(), 1L) }; }
        @Override public GenericStack[] getPossibleInputs() { return possible; }
        @Override public long getMultiplier() { return required.amount(); }
        /**
         * Only the exact required key is accepted, so no substitutes are allowed.
         */
        @Override public boolean isValid(AEKey input, Level level) { return required.what().equals(input); }
        /**
         * No key remains from an input after a trade.
         */
        @Override public @Nullable AEKey getRemainingKey(AEKey template) { return null; }
    }
}
