/*
 * Holds one villager as saved entity NBT inside a trading machine, with per-offer automation
 * settings, and runs its trades either directly against ME storage or through pushed AE crafting
 * patterns. Each trade first re-creates the villager from NBT, builds the after-trade state and a
 * transaction journal, then takes payment, then publishes the new villager data and a pending
 * output. flushPendingOutput later moves that output into storage. villagerData, pendingOutput,
 * journal, the two raw-NBT quarantines and the unsafe reasons are shared by every path. Any
 * latched reason blocks trading, flushing, pattern pushes and release until resetUnsafe clears it,
 * and save/load persist all of this and recover or quarantine an interrupted transaction.
 */
package net.ixlatia.metrading.core;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.ixlatia.metrading.METrading;
import net.ixlatia.metrading.config.TradingConfig;
import net.ixlatia.metrading.core.TradeOffers.Rejected;
import net.ixlatia.metrading.core.TradeOffers.Resolution;
import net.ixlatia.metrading.core.TradeOffers.Resolved;
import net.ixlatia.metrading.core.TransactionCoordinator.Stack;
import net.ixlatia.metrading.network.ConfigStatePayload;
import net.ixlatia.metrading.network.ConfigValidation;
import net.ixlatia.metrading.network.OfferConfigStatePayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

final class VillagerTradeSlot {
    /**
     * Fallback reason used when latch gets a null reason, or when load finds a latched flag or
     * rollback debt without any readable reason, so unsafe() stays true in those cases.
     */
    private static final String UNKNOWN_UNSAFE_REASON = "unknown_transaction_error";

    private final TradingMachineBlockEntity machine;
    private final int index;
    private final int bindingIndex;
    /**
     * Saved entity NBT of the housed villager; non-null means the slot is occupied. Entity edits
     * only persist once they are written back here, as restock and PendingTrade.publish do.
     */
    private @Nullable CompoundTag villagerData;
    private int selectedOffer;
    /**
     * Keyed by offer index. An index with no entry reads as a disabled config through
     * offerConfiguration, and that read does not add an entry to the map.
     */
    private final Map<Integer, OfferAutomationConfig> offerConfigs = new HashMap<>();
    /**
     * Start position for the round-robin scan in nextDirectOffer, so successive direct trades
     * rotate through the enabled offers.
     */
    private int automationCursor;
    /**
     * Output already paid for but not yet delivered. While it is non-empty, automate, push and
     * acceptsPatterns refuse, and enabledPatterns returns an empty list.
     */
    private ItemStack pendingOutput = ItemStack.EMPTY;
    private @Nullable TradeTransactionJournal journal;
    /**
     * Raw NBT kept aside when pending output or a journal could not be trusted. Either quarantine
     * blocks release, carrier extraction, new trades and resetUnsafe.
     */
    private @Nullable CompoundTag pendingOutputQuarantine;
    private @Nullable CompoundTag journalQuarantine;
    /**
     * Set on load when a villager is present but no last_restock was saved. syncClock then starts
     * the restock clock at the current game time.
     */
    private boolean initializeRestockClock;
    /**
     * Insertion order is kept, so firstUnsafeReason returns the earliest latched reason and the
     * joined text lists reasons in order; repeating a reason adds nothing.
     */
    private final Set<String> unsafeReasons = new LinkedHashSet<>();
    /**
     * Input stacks that a failed rollback could not return. Only reported and persisted here,
     * never acted on.
     */
    private List<Stack<AEItemKey>> rollbackDebt = List.of();
    private long lastTrade;
    private long lastRestock;
    private TradeResult lastResult = TradeResult.EMPTY;

    VillagerTradeSlot(TradingMachineBlockEntity machine, int index, int bindingIndex) {
        this.machine = machine;
        this.index = index;
        this.bindingIndex = bindingIndex;
    }

    int bindingIndex() { return bindingIndex; }
    boolean occupied() { return villagerData != null; }
    boolean unsafe() { return !unsafeReasons.isEmpty(); }
    int selectedOffer() { return selectedOffer; }

    OfferAutomationConfig offerConfiguration(int offer) {
        return offerConfigs.getOrDefault(offer, OfferAutomationConfig.disabled(OfferAutomationConfig.DEFAULT_STOCK_TARGET));
    }

    boolean hasOffer(int offer) {
        Villager villager = loadVillager();
        // Re-creates the villager from NBT on every call, so this is false for an empty slot, a
        // missing level, or an NBT that cannot be rehydrated.
        return villager != null && offer >= 0 && offer < villager.getOffers().size();
    }

    long enabledPatternCount() {
        return offerConfigs.values().stream().filter(OfferAutomationConfig::patternEnabled).count();
    }

    long pendingCount() { return pendingOutput.getCount(); }

    private boolean focusedPatternEnabled() {
        return machine.supportsPatterns() && offerConfiguration(selectedOffer).patternEnabled();
    }

    private @Nullable String firstUnsafeReason() {
        return unsafe() ? unsafeReasons.iterator().next() : null;
    }

    /**
     * Fails if the slot is already occupied, there is no level, or VillagerAdmission rejects the
     * data. Only offer 0 gets a config, using the given mode and stock target with patterns off.
     */
    boolean house(CompoundTag data, AutomationMode defaultMode, long defaultStockTarget) {
        Level level = machine.getLevel();
        if (villagerData != null || level == null) return false;
        if (!VillagerAdmission.validate(data, level).accepted()) return false;
        villagerData = data.copy();
        selectedOffer = 0;
        offerConfigs.clear();
        offerConfigs.put(0, new OfferAutomationConfig(defaultMode, defaultStockTarget, false));
        automationCursor = 0;
        lastTrade = 0L;
        // Starting the restock clock at housing time means the first restock waits a full
        // interval.
        lastRestock = level.getGameTime();
        initializeRestockClock = false;
        lastResult = TradeResult.HOUSED;
        // The pattern set depends on the villager's offers, so the machine is told the patterns
        // changed.
        machine.changedPatterns();
        return true;
    }

    private boolean releasable() {
        // A villager can leave only with no latch, no output owed, no journal and nothing
        // quarantined, so no paid-for state is lost with it.
        return villagerData != null && !unsafe() && pendingOutput.isEmpty() && journal == null
            && pendingOutputQuarantine == null && journalQuarantine == null;
    }

    boolean release() {
        Level level = machine.getLevel();
        if (level == null || level.isClientSide() || !releasable()) return false;
        // Places the villager at the horizontal centre of the block, one block up; for example a
        // machine at (10, 64, -3) spawns it at (10.5, 65.0, -2.5). The slot is cleared only after
        // the world accepts the entity.
        Villager villager = VillagerAdmission.rehydratePersisted(villagerData, level);
        if (villager == null) return false;
        BlockPos pos = machine.getBlockPos();
        villager.snapTo(pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D, villager.getYRot(), villager.getXRot());
        if (!level.addFreshEntity(villager)) return false;
        clearVillager(TradeResult.RELEASED);
        return true;
    }

    ItemStack extractCarrier() {
        Level level = machine.getLevel();
        if (level == null || level.isClientSide() || !releasable()) return ItemStack.EMPTY;
        ItemStack carrier = VillagerCarrierItem.filled(villagerData);
        // The slot is emptied only when the carrier actually holds villager data, so a failed fill
        // leaves the villager stored.
        if (carrier.isEmpty() || !StackData.VILLAGER.has(carrier)) return ItemStack.EMPTY;
        clearVillager(TradeResult.EMPTY);
        return carrier;
    }

    /**
     * Drops the pending output first and discards its journal, then releases or drops the villager
     * in a carrier. If either drop fails it returns false and keeps that state for a later
     * attempt.
     */
    boolean evacuate(boolean releaseVillager) {
        if (!pendingOutput.isEmpty()) {
            if (!machine.spawnDrop(pendingOutput.copy())) {
                METrading.LOGGER.error("Could not drop pending trade output from {} at {}", describe(), machine.getBlockPos());
                return false;
            }
            pendingOutput = ItemStack.EMPTY;
            journal = null;
            lastResult = TradeResult.PENDING_OUTPUT_DROPPED;
            machine.setChanged();
        }
        if (villagerData == null) return true;
        if (releaseVillager && release()) return true;
        // The carrier drop does not check the unsafe latch or the quarantines, so once the drop
        // succeeds the villager slot is emptied.
        if (!machine.spawnDrop(VillagerCarrierItem.filled(villagerData))) {
            METrading.LOGGER.error("Could not release or drop villager from {} at {}", describe(), machine.getBlockPos());
            return false;
        }
        clearVillager(TradeResult.CARRIER_DROPPED);
        return true;
    }

    /**
     * Resets only the villager and its settings; pending output, journal, quarantines, unsafe
     * reasons and debt are left as they are.
     */
    private void clearVillager(TradeResult result) {
        villagerData = null;
        selectedOffer = 0;
        offerConfigs.clear();
        automationCursor = 0;
        lastTrade = 0L;
        lastRestock = 0L;
        initializeRestockClock = false;
        lastResult = result;
        machine.changedPatterns();
    }

    /**
     * Pulls saved timestamps that lie ahead of the game time back to it. For example, lastTrade
     * 5000 with gameTime 1200 becomes 1200, so the cooldown and restock intervals do not stall.
     */
    void syncClock(long gameTime) {
        boolean changed = false;
        if (initializeRestockClock && villagerData != null) {
            lastRestock = gameTime;
            initializeRestockClock = false;
            changed = true;
        }
        if (lastTrade > gameTime) {
            lastTrade = gameTime;
            changed = true;
        }
        if (lastRestock > gameTime) {
            lastRestock = gameTime;
            changed = true;
        }
        if (changed) machine.setChanged();
    }

    void flushPendingOutput() {
        if (unsafe() || pendingOutput.isEmpty()) return;
        Level level = machine.getLevel();
        // Pending output is only delivered when a journal in OUTPUT_PENDING backs it; otherwise
        // the slot latches and the output stays where it is.
        if (level == null || journal == null || journal.phase() != TradeTransactionJournal.Phase.OUTPUT_PENDING) {
            latch("pending_output_without_recoverable_journal", List.of());
            return;
        }
        String journalProblem;
        // A journal that throws while being compared is treated as invalid rather than as a
        // mismatch.
        try {
            journalProblem = journal.matches(pendingOutput, level.registryAccess())
                ? null
                : "pending_output_journal_mismatch";
        } catch (RuntimeException exception) {
            journalProblem = "pending_output_journal_invalid";
        }
        if (journalProblem != null) {
            // The output is copied into quarantine but still kept in pendingOutput; the latch
            // stops later flush attempts.
            pendingOutputQuarantine = encodeForQuarantine(pendingOutput, level.registryAccess());
            latch(journalProblem, List.of());
            return;
        }
        MEStorage storage = machine.activeStorage();
        // No active storage is not an error; the flush is simply retried on a later call.
        if (storage == null) return;
        AEItemKey key = AEItemKey.of(pendingOutput);
        if (key == null) {
            pendingOutputQuarantine = encodeForQuarantine(pendingOutput, level.registryAccess());
            latch("pending_output_invalid", List.of());
            return;
        }
        ItemStack attempted = pendingOutput.copy();
        // The delivery attempt is recorded in the journal and the machine marked changed before
        // anything is inserted into storage.
        journal.beginDelivery();
        machine.setChanged();
        Stack<AEItemKey> owed = new Stack<>(key, attempted.getCount());
        Stack<AEItemKey> remainder = new TransactionCoordinator<AEItemKey>()
            .deliverPending(machine.aeStorage(storage), owed);
        // A null remainder means everything was delivered. Otherwise the rest stays owed: 16 owed
        // with 10 left over keeps 10 pending, marks the journal OUTPUT_PENDING for those 10 and
        // reports a partial insert; 16 left over leaves lastResult unchanged.
        if (remainder == null) {
            pendingOutput = ItemStack.EMPTY;
            journal = null;
            lastResult = TradeResult.PENDING_OUTPUT_INSERTED;
            machine.requestPatternUpdate();
        } else {
            pendingOutput = attempted.copyWithCount(Math.toIntExact(remainder.amount()));
            journal.markOutputPending(pendingOutput, level.registryAccess());
            if (remainder.amount() != owed.amount()) lastResult = TradeResult.PENDING_OUTPUT_PARTIAL;
        }
        machine.setChanged();
    }

    void restock(long now) {
        int interval = TradingConfig.RESTOCK_INTERVAL_TICKS.get();
        // An interval of zero or less turns restocking off. Otherwise it runs once at least
        // interval ticks have passed since lastRestock.
        if (villagerData == null || interval <= 0 || now - lastRestock < interval) return;
        Villager villager = loadVillager();
        if (villager == null) return;
        villager.getOffers().forEach(MerchantOffer::resetUses);
        // The restocked state is only adopted once it has been saved.
        CompoundTag restocked = new CompoundTag();
        // On failure lastRestock is not advanced, so the restock is retried on the next call.
        if (!VersionCompat.saveEntity(villager, restocked)) {
            lastResult = TradeResult.RESTOCK_STATE_MATERIALIZATION_FAILED;
            machine.setChanged();
            return;
        }
        villagerData = restocked;
        lastRestock = now;
        lastResult = TradeResult.RESTOCKED;
        machine.changedPatterns();
    }

    /**
     * Returns true when the slot did work or is waiting on the network, and false when there is
     * nothing to do: latched, output owed, no villager, no direct offer, or cooling down.
     */
    boolean automate(long now) {
        if (unsafe() || !pendingOutput.isEmpty()) return false;
        Villager villager = loadVillager();
        if (villager == null) return false;
        int offer = nextDirectOffer(villager);
        if (offer < 0) return false;
        // The cooldown is checked only after a direct offer was found, so COOLDOWN is reported
        // only for slots that would trade.
        if (now - lastTrade < TradingConfig.VILLAGER_COOLDOWN_TICKS.get()) {
            lastResult = TradeResult.COOLDOWN;
            return false;
        }
        MEStorage storage = machine.activeStorage();
        if (storage == null) {
            lastResult = TradeResult.NETWORK_INACTIVE;
            return true;
        }
        // The cursor moves past the chosen offer, wrapping at the offer count. With 3 offers and
        // offer 2 chosen, the next scan starts at 0.
        automationCursor = Math.floorMod(offer + 1, villager.getOffers().size());
        tradeDirectly(villager, offer, storage, now);
        machine.setChanged();
        return true;
    }

    private int nextDirectOffer(Villager villager) {
        // At most 1024 offers are scanned. With cursor 7 and 5 offers the scan starts at 2 and
        // checks 2, 3, 4, 0, 1.
        int count = Math.min(villager.getOffers().size(), 1024);
        if (count <= 0) return -1;
        int start = Math.floorMod(automationCursor, count);
        for (int step = 0; step < count; step++) {
            int offer = (start + step) % count;
            if (offerConfiguration(offer).directEnabled()) return offer;
        }
        return -1;
    }

    private void tradeDirectly(Villager villager, int offerIndex, MEStorage storage, long now) {
        Resolution resolution = TradeOffers.resolve(villager, offerIndex);
        if (resolution instanceof Rejected rejected) {
            lastResult = rejected.reason();
            return;
        }
        Resolved offer = (Resolved) resolution;
        OfferAutomationConfig config = offerConfiguration(offerIndex);
        // In stock-keeping mode a simulated extract of Long.MAX_VALUE measures how much output is
        // stored. With target 64 and 64 stored the trade is skipped.
        if (config.mode() == AutomationMode.STOCK_KEEPING && storage.extract(
            offer.outputKey(), Long.MAX_VALUE, Actionable.SIMULATE, machine.actionSource()) >= config.stockTarget()) {
            lastResult = TradeResult.STOCK_SATISFIED;
            return;
        }
        // A null result means the inputs the offer needs could not be reserved from storage.
        List<Stack<AEItemKey>> inputs = TradeOffers.reserveInputs(storage, offer.offer());
        if (inputs == null) {
            lastResult = TradeResult.MISSING_INPUT;
            return;
        }
        PendingTrade trade = new PendingTrade(
            villager, offer, now, TradeTransactionJournal.Source.DIRECT,
            TradeResult.TRADE_COMMITTED, inputs);
        TransactionCoordinator.Result<AEItemKey> tx = new TransactionCoordinator<AEItemKey>()
            .execute(machine.aeStorage(storage), inputs, trade);
        // Three outcomes: committed; rolled back cleanly, where the journal is dropped and the
        // reason id is mapped to a TradeResult (unknown ids become STATE_MATERIALIZATION_FAILED);
        // or anything else, which latches with the rollback's input debt.
        if (tx.committed()) {
            machine.requestPatternUpdate();
        } else if (!tx.requiresReconciliation() && tx.rollback().complete()) {
            journal = null;
            lastResult = Objects.requireNonNullElse(TradeResult.byId(tx.reason()), TradeResult.STATE_MATERIALIZATION_FAILED);
            machine.setChanged();
        } else {
            latch(tx.reason(), tx.rollback().inputDebt());
        }
    }

    @Nullable IPatternDetails pattern(int offerIndex) {
        Villager villager = loadVillager();
        return villager == null ? null : pattern(villager, offerIndex);
    }

    private @Nullable IPatternDetails pattern(Villager villager, int offerIndex) {
        return TradeOffers.resolve(villager, offerIndex) instanceof Resolved offer
            ? encode(offerIndex, offer) : null;
    }

    /**
     * Returns null without a level, without pattern support, or for an offer with no pattern
     * costs. The pattern stack carries the machine's configuration id, binding index and offer
     * index, and is decoded back into pattern details.
     */
    private @Nullable IPatternDetails encode(int offerIndex, Resolved offer) {
        Level level = machine.getLevel();
        if (level == null || !machine.supportsPatterns()) return null;
        List<GenericStack> costs = offer.patternCosts();
        if (costs.isEmpty()) return null;
        ItemStack encoded = TradePatternDetails.encodeNative(
            level, machine.configurationId(), bindingIndex, offerIndex, costs, offer.patternOutput());
        return PatternDetailsHelper.decodePattern(encoded, level);
    }

    /**
     * Scans offers in index order up to 1024 and stops once limit patterns are collected. Enabled
     * offers that do not resolve are skipped without counting toward the limit.
     */
    List<IPatternDetails> enabledPatterns(int limit) {
        if (!pendingOutput.isEmpty()) return List.of();
        Villager villager = loadVillager();
        if (villager == null) return List.of();
        int count = Math.min(villager.getOffers().size(), 1024);
        List<IPatternDetails> result = new ArrayList<>();
        for (int offer = 0; offer < count && result.size() < limit; offer++) {
            if (offerConfiguration(offer).patternEnabled()) {
                IPatternDetails pattern = pattern(villager, offer);
                if (pattern != null) result.add(pattern);
            }
        }
        return result;
    }

    boolean acceptsPatterns() {
        Level level = machine.getLevel();
        // Calling enabledPatterns with a limit of 1 checks that at least one pattern exists
        // without encoding the rest.
        return level != null && !unsafe() && journal == null && pendingOutput.isEmpty()
            && machine.networkActive()
            && level.getGameTime() - lastTrade >= TradingConfig.VILLAGER_COOLDOWN_TICKS.get()
            && !enabledPatterns(1).isEmpty();
    }

    /**
     * Uses the same gates as acceptsPatterns plus the offer's own flag. The current pattern is
     * re-encoded and must honour the pushed one, and the holders must contain exactly its inputs,
     * so a pattern built from older villager state is refused.
     */
    boolean push(int offerIndex, IPatternDetails pushed, KeyCounter[] holders) {
        Level level = machine.getLevel();
        if (level == null || unsafe() || journal != null || !pendingOutput.isEmpty() || !machine.networkActive()
            || level.getGameTime() - lastTrade < TradingConfig.VILLAGER_COOLDOWN_TICKS.get()
            || !offerConfiguration(offerIndex).patternEnabled()) return false;
        Villager villager = loadVillager();
        if (villager == null || !(TradeOffers.resolve(villager, offerIndex) instanceof Resolved offer)) {
            return false;
        }
        IPatternDetails current = encode(offerIndex, offer);
        if (current == null || !TradePatternDetails.honors(current, pushed)
            || !TradePatternDetails.exactInputs(pushed, holders)) return false;
        List<Stack<AEItemKey>> inputs = TradePatternDetails.journalInputs(pushed);
        if (inputs == null) return false;
        PendingTrade trade = new PendingTrade(
            villager, offer, level.getGameTime(), TradeTransactionJournal.Source.PATTERN,
            TradeResult.PATTERN_ACCEPTED, inputs);
        // The coordinator gets the steps in this order: build the after-state and journal, consume
        // the pushed inputs, record the payment, then publish the trade.
        PatternCommitCoordinator.Result commit = new PatternCommitCoordinator().executeJournaled(
            trade::materialize,
            () -> TradePatternDetails.consumeInputs(pushed, holders),
            trade::paymentCommitted,
            trade::publish);
        if (commit.committed()) {
            machine.requestPatternUpdate();
        } else if (commit.requiresReconciliation()) {
            // The reason is the result's name lower-cased after a prefix, so a result named X_Y
            // latches as pattern_x_y. The whole pushed input list is recorded as debt.
            latch("pattern_" + commit.name().toLowerCase(Locale.ROOT), inputs);
        } else {
            journal = null;
            lastResult = TradeResult.PATTERN_STATE_MATERIALIZATION_FAILED;
            machine.setChanged();
        }
        return commit.committed();
    }

    /**
     * One trade in flight. It works on a re-created villager and a copy of the offer output;
     * materialize fills villagerAfter and publish adopts it into the slot.
     */
    private final class PendingTrade implements TransactionCoordinator.StateTransition {
        private final Villager villager;
        private final MerchantOffer offer;
        private final ItemStack output;
        private final long tradeTime;
        private final TradeTransactionJournal.Source source;
        private final TradeResult result;
        private final List<Stack<AEItemKey>> inputs;
        private @Nullable CompoundTag villagerAfter;

        private PendingTrade(Villager villager, Resolved offer, long tradeTime,
                TradeTransactionJournal.Source source, TradeResult result, List<Stack<AEItemKey>> inputs) {
            this.villager = villager;
            this.offer = offer.offer();
            this.output = offer.output().copy();
            this.tradeTime = tradeTime;
            this.source = source;
            this.result = result;
            this.inputs = inputs;
        }

        @Override
        public boolean materialize() {
            Level level = machine.getLevel();
            if (level == null || VillagerTradeSlot.this.journal != null
                || pendingOutputQuarantine != null || journalQuarantine != null) return false;
            offer.increaseUses();
            CompoundTag after = new CompoundTag();
            if (!VersionCompat.saveEntity(villager, after)) return false;
            try {
                journal = TradeTransactionJournal.prepare(source, after, output, inputs,
                    tradeTime, result.id(), level.registryAccess());
            } catch (RuntimeException exception) {
                METrading.LOGGER.error("Could not prepare transaction journal for {} at {}",
                    describe(), machine.getBlockPos(), exception);
                journal = null;
                return false;
            }
            villagerAfter = after;
            machine.setChanged();
            return true;
        }

        @Override
        public void paymentCommitted() {
            // Payment may only be recorded after materialize has created the journal; otherwise
            // this throws.
            if (journal == null) throw new IllegalStateException("missing transaction journal");
            journal.markPaymentExtracted();
            machine.setChanged();
        }

        @Override
        public void publish() {
            // Publishes only when the journal is in PAYMENT_EXTRACTED. It stores the after-state,
            // makes the output owed, starts the cooldown via lastTrade and marks the journal
            // OUTPUT_PENDING so flushPendingOutput can deliver it.
            Level level = machine.getLevel();
            if (level == null || villagerAfter == null || journal == null
                || journal.phase() != TradeTransactionJournal.Phase.PAYMENT_EXTRACTED) {
                throw new IllegalStateException("transaction journal is not payment-complete");
            }
            villagerData = villagerAfter;
            pendingOutput = output.copy();
            lastTrade = tradeTime;
            lastResult = result;
            journal.markOutputPending(pendingOutput, level.registryAccess());
            machine.setChanged();
        }
    }

    /**
     * Only the value range is checked; the offer need not exist and no config is created.
     */
    void select(int offer) {
        if (!ConfigValidation.validOfferValue(offer)) {
            throw new IllegalArgumentException("offer out of range");
        }
        selectedOffer = offer;
        machine.setChanged();
    }

    void selectAndActivate(int offer, AutomationMode defaultMode, long defaultStockTarget) {
        select(offer);
        // putIfAbsent keeps any settings the offer already has.
        offerConfigs.putIfAbsent(offer, new OfferAutomationConfig(defaultMode, defaultStockTarget, false));
        machine.changedPatterns();
    }

    void setOfferMode(int offer, AutomationMode mode) {
        requireOffer(offer);
        // Starts from the offer's current config, or the disabled default if it has none, so a
        // first change creates the entry.
        offerConfigs.put(offer, offerConfiguration(offer).withMode(Objects.requireNonNull(mode)));
        machine.setChanged();
    }

    void setOfferStockTarget(int offer, long stockTarget) {
        requireOffer(offer);
        if (!ConfigValidation.validStock(stockTarget)) {
            throw new IllegalArgumentException("stock target out of range");
        }
        offerConfigs.put(offer, offerConfiguration(offer).withStockTarget(stockTarget));
        machine.setChanged();
    }

    void setOfferPatternEnabled(int offer, boolean enabled) {
        requireOffer(offer);
        // Enabling is forced off when the machine does not support patterns, and lastResult
        // reports the effective value rather than the requested one.
        boolean effective = machine.supportsPatterns() && enabled;
        offerConfigs.put(offer, offerConfiguration(offer).withPatternEnabled(effective));
        lastResult = effective ? TradeResult.PATTERNS_ENABLED : TradeResult.PATTERNS_DISABLED;
        machine.changedPatterns();
    }

    /**
     * Both bulk setters change only offers that already have a config, and neither marks the
     * machine changed itself.
     */
    void setAllModes(AutomationMode mode) {
        offerConfigs.replaceAll((offer, config) -> config.withMode(mode));
    }

    void setAllStockTargets(long stockTarget) {
        offerConfigs.replaceAll((offer, config) -> config.withStockTarget(stockTarget));
    }

    private void requireOffer(int offer) {
        // Rejects an out-of-range index, or one beyond the villager's current offers, including
        // the case where no villager can be loaded.
        if (!ConfigValidation.validOfferValue(offer) || !hasOffer(offer)) {
            throw new IllegalArgumentException("offer is unavailable");
        }
    }

    /**
     * Adds the reason, replaces any earlier debt with a copy of the new debt, logs, and refreshes
     * patterns so the latched slot stops offering them.
     */
    private void latch(String reason, List<Stack<AEItemKey>> debt) {
        unsafeReasons.add(Objects.requireNonNullElse(reason, UNKNOWN_UNSAFE_REASON));
        rollbackDebt = List.copyOf(debt);
        lastResult = TradeResult.UNSAFE_LATCHED;
        METrading.LOGGER.error("{} at {} latched unsafe: {}; rollback debt={}",
            describe(), machine.getBlockPos(), reason, describeDebt());
        machine.changedPatterns();
    }

    /**
     * Used during load: the reason and result are set without logging, notifying the machine or
     * touching the debt.
     */
    private void latchLoaded(String reason) {
        unsafeReasons.add(reason);
        lastResult = TradeResult.UNSAFE_LATCHED;
    }

    boolean resetUnsafe() {
        // Only the interlocks are cleared; pending payloads and quarantines stay untouched.
        if (!unsafe() || hasUnresolvedTransactionState()) {
            return false;
        }
        unsafeReasons.clear();
        rollbackDebt = List.of();
        lastResult = TradeResult.UNSAFE_RESET_BY_OPERATOR;
        machine.changedPatterns();
        return true;
    }

    private boolean hasUnresolvedTransactionState() {
        // && binds tighter than ||: either quarantine blocks, or a non-legacy journal whose phase
        // needs reconciliation does.
        return pendingOutputQuarantine != null || journalQuarantine != null || journal != null
            && journal.source() != TradeTransactionJournal.Source.LEGACY_PENDING
            && journal.phase().requiresOperatorReconciliation();
    }

    private String describe() { return machine.describeSlot(index); }

    String statusFields() {
        Villager villager = loadVillager();
        int offers = villager == null ? 0 : villager.getOffers().size();
        // Comma-separated key=value text; unsafe_reason and rollback_debt appear only while the
        // slot is latched.
        return "villager=" + occupied()
            + ", offer=" + selectedOffer + "/" + offers
            + ", configured_offers=" + offerConfigs.size()
            + ", patterns=" + enabledPatternCount()
            + ", pending=" + pendingOutput.getCount()
            + ", journal=" + journalDiagnostic()
            + ", quarantine=" + quarantineDiagnostic()
            + ", unsafe=" + unsafe()
            + (unsafe() ? ", unsafe_reason=" + unsafeReasonText()
                + ", rollback_debt=" + describeDebt() : "")
            + ", lastTrade=" + lastTrade
            + ", lastRestock=" + lastRestock
            + ", last=" + lastResult.id();
    }

    String unsafeSummary() {
        // Index, joined reasons and debt separated by colons, for example
        // "3:pending_output_invalid:none".
        return index + ":" + unsafeReasonText() + ":" + describeDebt();
    }

    private String unsafeReasonText() { return String.join("|", unsafeReasons); }

    private String journalDiagnostic() {
        if (journal != null) return journal.diagnostic();
        return journalQuarantine == null ? "none" : "quarantined_raw_nbt";
    }

    private String quarantineDiagnostic() {
        List<String> values = new ArrayList<>(2);
        if (pendingOutputQuarantine != null) values.add("pending_output");
        if (journalQuarantine != null) values.add("transaction_journal");
        return values.isEmpty() ? "none" : String.join("+", values);
    }

    private String describeDebt() {
        if (rollbackDebt.isEmpty()) return "none";
        // Each debt entry prints as key id, "x", then amount, joined by commas.
        return rollbackDebt.stream()
            .map(stack -> String.valueOf(stack.key().getId()) + "x" + stack.amount())
            .collect(Collectors.joining(","));
    }

    ConfigStatePayload.SlotState configurationState() {
        Villager villager = loadVillager();
        Level level = machine.getLevel();
        // Without a level, the later of the two timestamps stands in for the current time.
        long now = level == null ? Math.max(lastTrade, lastRestock) : level.getGameTime();
        String diagnostic = TradeStatusText.forGui(lastResult, lastTrade, lastRestock, now, occupied(), firstUnsafeReason());
        String professionId = villager == null ? "" : VersionCompat.professionId(villager).toString();
        return new ConfigStatePayload.SlotState(index, occupied(), professionId, selectedOffer,
            villager == null ? 0 : villager.getOffers().size(), focusedPatternEnabled(),
            pendingOutput.getCount(), unsafe(), diagnostic,
            villager == null ? List.of() : TradeDisplayText.offerStates(villager.getOffers()));
    }

    OfferConfigStatePayload.SlotState offerConfigurationState() {
        Villager villager = loadVillager();
        // At most MAX_TRANSMITTED_OFFERS offers are sent; offers without a config are sent as the
        // disabled default, and the mode is sent as its ordinal.
        int count = villager == null ? 0 : Math.min(villager.getOffers().size(), ConfigValidation.MAX_TRANSMITTED_OFFERS);
        List<OfferConfigStatePayload.OfferState> offers = new ArrayList<>(count);
        for (int offer = 0; offer < count; offer++) {
            OfferAutomationConfig config = offerConfiguration(offer);
            offers.add(new OfferConfigStatePayload.OfferState(offer, config.mode().ordinal(),
                config.stockTarget(), config.patternEnabled()));
        }
        return new OfferConfigStatePayload.SlotState(index, List.copyOf(offers));
    }

    private @Nullable Villager loadVillager() {
        Level level = machine.getLevel();
        // Every call builds a new entity from the NBT, so changes made to it are lost unless saved
        // back.
        return villagerData == null || level == null ? null : VillagerAdmission.rehydratePersisted(villagerData, level);
    }

    void save(CompoundTag tag, HolderLookup.Provider registries) {
        if (villagerData != null) tag.put("villager", villagerData.copy());
        tag.putInt("selected_offer", selectedOffer);
        // Records whether the focused offer has patterns on; load reads this only as a fallback
        // when no offer configs decode.
        tag.putBoolean("pattern_enabled", focusedPatternEnabled());
        tag.putInt("automation_cursor", automationCursor);
        tag.put("offer_configs", OfferAutomationConfig.writeAll(offerConfigs,
            ConfigValidation.MAX_PERSISTED_OFFER_CONFIGS, ConfigValidation.MAX_OFFER_INDEX));
        if (!pendingOutput.isEmpty()) tag.put("pending_output", VersionCompat.saveStack(pendingOutput, registries));
        if (journal != null) tag.put("transaction_journal", journal.save());
        if (pendingOutputQuarantine != null) tag.put("pending_output_quarantine", pendingOutputQuarantine.copy());
        if (journalQuarantine != null) tag.put("transaction_journal_quarantine", journalQuarantine.copy());
        tag.putBoolean("unsafe_latched", unsafe());
        if (unsafe()) tag.putString("unsafe_reason", unsafeReasonText());
        if (!rollbackDebt.isEmpty()) tag.put("rollback_debt", writeDebt(rollbackDebt, registries));
        tag.putLong("last_trade", lastTrade);
        // Leaving last_restock out while the clock is uninitialized keeps the flag set after a
        // reload.
        if (!initializeRestockClock) tag.putLong("last_restock", lastRestock);
        tag.putString("last_result", lastResult.id());
    }

    /**
     * Order matters: the transaction state is loaded after the reasons and lastResult, so it can
     * add reasons and override the result, and offer configs come last.
     */
    void load(CompoundTag tag, HolderLookup.Provider registries, AutomationMode legacyMode, long legacyStockTarget) {
        villagerData = compound(tag, "villager");
        selectedOffer = Math.max(0, Nbt.getInt(tag, "selected_offer"));
        automationCursor = Math.max(0, Nbt.getInt(tag, "automation_cursor"));
        lastTrade = Nbt.getLong(tag, "last_trade");
        lastRestock = Nbt.getLong(tag, "last_restock");
        initializeRestockClock = villagerData != null && !Nbt.has(tag, "last_restock", Tag.TAG_LONG);
        unsafeReasons.clear();
        if (Nbt.getBoolean(tag, "unsafe_latched")) {
            // Splitting on '|' reverses the join in unsafeReasonText; blank parts are dropped.
            for (String reason : Nbt.getString(tag, "unsafe_reason").split("\\|")) {
                if (!reason.isBlank()) unsafeReasons.add(reason);
            }
            if (unsafeReasons.isEmpty()) unsafeReasons.add(UNKNOWN_UNSAFE_REASON);
        }
        rollbackDebt = readDebt(tag, registries);
        // Debt with no recorded reason still latches the slot.
        if (!rollbackDebt.isEmpty() && unsafeReasons.isEmpty()) unsafeReasons.add(UNKNOWN_UNSAFE_REASON);
        lastResult = TradeResult.fromPersisted(Nbt.getString(tag, "last_result"), villagerData != null);
        loadTransactionState(tag, registries);
        offerConfigs.clear();
        offerConfigs.putAll(OfferAutomationConfig.readAll(tag, "offer_configs",
            ConfigValidation.MAX_PERSISTED_OFFER_CONFIGS, ConfigValidation.MAX_OFFER_INDEX, ConfigValidation.MAX_STOCK));
        // Fallback for data with no offer configs: one config for the selected offer, with the
        // pattern flag from pattern_enabled or, if that is absent, patterns_enabled.
        if (offerConfigs.isEmpty() && villagerData != null) {
            boolean legacyPattern = tag.contains("pattern_enabled")
                ? Nbt.getBoolean(tag, "pattern_enabled")
                : Nbt.getBoolean(tag, "patterns_enabled");
            offerConfigs.put(selectedOffer, new OfferAutomationConfig(legacyMode, legacyStockTarget,
                machine.supportsPatterns() && legacyPattern));
        }
    }

    /**
     * Starts from no output and no journal, loads any stored quarantines, then decodes the pending
     * output and journal and chooses between recovery, migration and quarantine.
     */
    private void loadTransactionState(CompoundTag tag, HolderLookup.Provider registries) {
        pendingOutput = ItemStack.EMPTY;
        journal = null;
        pendingOutputQuarantine = compound(tag, "pending_output_quarantine");
        journalQuarantine = compound(tag, "transaction_journal_quarantine");

        CompoundTag rawPending = compound(tag, "pending_output");
        ItemStack decodedPending = decodePendingOrQuarantine(rawPending, registries);
        CompoundTag rawJournal = compound(tag, "transaction_journal");
        if (rawJournal != null) {
            try {
                journal = TradeTransactionJournal.load(rawJournal, registries);
            } catch (RuntimeException exception) {
                // A journal that cannot be decoded is kept as raw NBT and latched.
                journalQuarantine = rawJournal.copy();
                latchLoaded("transaction_journal_undecodable");
            }
        }

        if (journal != null) {
            recoverLoadedJournal(rawJournal, decodedPending, rawPending, registries);
        } else if (decodedPending != null) {
            // Pending output without a journal is migrated as legacy data, unless
            // something is already quarantined; then the raw output is quarantined too.
            if (pendingOutputQuarantine != null || journalQuarantine != null) {
                // An already loaded pending-output quarantine is kept rather than overwritten by
                // the raw output.
                if (pendingOutputQuarantine == null) pendingOutputQuarantine = rawPending.copy();
            } else try {
                pendingOutput = decodedPending;
                journal = TradeTransactionJournal.migratePending(rawPending, registries);
                lastResult = TradeResult.LEGACY_PENDING_MIGRATED;
            } catch (RuntimeException exception) {
                pendingOutput = ItemStack.EMPTY;
                pendingOutputQuarantine = rawPending.copy();
                latchLoaded("pending_output_migration_failed");
            }
        }

        // Latches for any pending-output quarantine, whether loaded or set above; a reason already
        // added by decoding collapses in the set.
        if (pendingOutputQuarantine != null) {
            latchLoaded("pending_output_undecodable");
        }
        if (journalQuarantine != null) {
            latchLoaded("transaction_journal_quarantined");
        }
    }

    private @Nullable ItemStack decodePendingOrQuarantine(
            @Nullable CompoundTag raw, HolderLookup.Provider registries) {
        // An empty decode counts as undecodable: the raw tag is quarantined, the slot latched, and
        // null returned.
        if (raw == null) return null;
        ItemStack decoded = VersionCompat.parseStack(raw, registries);
        if (!decoded.isEmpty()) return decoded;
        pendingOutputQuarantine = raw.copy();
        latchLoaded("pending_output_undecodable");
        return null;
    }

    private void recoverLoadedJournal(CompoundTag rawJournal,
            @Nullable ItemStack decodedPending, @Nullable CompoundTag rawPending,
            HolderLookup.Provider registries) {
        // Delivery finished before the save, so nothing is owed and the journal is dropped.
        if (journal.phase() == TradeTransactionJournal.Phase.DELIVERY_COMPLETE) {
            pendingOutput = ItemStack.EMPTY;
            journal = null;
            lastResult = TradeResult.JOURNAL_LOADED_DELIVERY_COMPLETE;
            return;
        }

        // Only a legacy-source journal in OUTPUT_PENDING is recovered automatically; a direct or
        // pattern journal in any phase other than DELIVERY_COMPLETE falls through to quarantine.
        if (journal.source() == TradeTransactionJournal.Source.LEGACY_PENDING
            && journal.phase() == TradeTransactionJournal.Phase.OUTPUT_PENDING) {
            recoverKnownLegacyPending(decodedPending, rawPending, registries);
            return;
        }

        // Any other loaded phase needs operator reconciliation: keep the raw
        // journal and output quarantined and leave the pending output empty.
        journalQuarantine = rawJournal.copy();
        pendingOutput = ItemStack.EMPTY;
        if (rawPending != null) pendingOutputQuarantine = rawPending.copy();
        latchLoaded("transaction_" + journal.phase().name()
            .toLowerCase(Locale.ROOT) + "_requires_reconciliation");
    }

    private void recoverKnownLegacyPending(@Nullable ItemStack decodedPending,
            @Nullable CompoundTag rawPending, HolderLookup.Provider registries) {
        // A mismatch between the journal and the raw pending output is latched
        // instead of being resolved automatically.
        try {
            // The journal's recorded output becomes what is owed. A decoded pending stack must
            // match it, but a missing or undecodable one does not stop the recovery.
            ItemStack recorded = journal.output(registries);
            if (decodedPending != null && !journal.matches(decodedPending, registries)) {
                pendingOutput = ItemStack.EMPTY;
                pendingOutputQuarantine = rawPending == null ? null : rawPending.copy();
                latchLoaded("legacy_pending_output_journal_mismatch");
                return;
            }
            pendingOutput = recorded;
            lastResult = TradeResult.LEGACY_PENDING_OUTPUT_OWED;
        } catch (RuntimeException exception) {
            // The journal is saved back into quarantine and dropped, so nothing is owed
            // automatically afterwards.
            journalQuarantine = journal.save();
            journal = null;
            pendingOutput = ItemStack.EMPTY;
            if (rawPending != null) pendingOutputQuarantine = rawPending.copy();
            latchLoaded("legacy_pending_output_recovery_failed");
        }
    }

    private static @Nullable CompoundTag compound(CompoundTag tag, String key) {
        return Nbt.copyCompound(tag, key);
    }

    private static CompoundTag encodeForQuarantine(ItemStack stack, HolderLookup.Provider registries) {
        // If the stack does not encode as a compound, a marker tag is stored instead, so the
        // quarantine is never null after this call.
        if (VersionCompat.saveStack(stack, registries) instanceof CompoundTag compound) {
            return compound.copy();
        }
        CompoundTag marker = new CompoundTag();
        marker.putString("quarantine_error", "non_compound_item_stack_encoding");
        return marker;
    }

    private static ListTag writeDebt(List<Stack<AEItemKey>> debt, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Stack<AEItemKey> stack : debt) {
            list.add(VersionCompat.writeGenericStack(new GenericStack(stack.key(), stack.amount()), registries));
        }
        return list;
    }

    private static List<Stack<AEItemKey>> readDebt(CompoundTag tag, HolderLookup.Provider registries) {
        // Entries that fail to read, are not item keys, or have non-positive amounts are dropped;
        // the result cannot be modified.
        if (!Nbt.has(tag, "rollback_debt", Tag.TAG_LIST)) return List.of();
        List<Stack<AEItemKey>> result = new ArrayList<>();
        ListTag list = Nbt.getList(tag, "rollback_debt");
        for (int i = 0; i < list.size(); i++) {
            GenericStack stack = VersionCompat.readGenericStack(Nbt.getCompound(list, i), registries);
            if (stack != null && stack.what() instanceof AEItemKey key && stack.amount() > 0) {
                result.add(new Stack<>(key, stack.amount()));
            }
        }
        return List.copyOf(result);
    }
}
