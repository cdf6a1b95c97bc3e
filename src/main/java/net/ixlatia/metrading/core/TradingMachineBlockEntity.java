/*
 * A shared base for villager trading machines on an AE2 grid. It owns a managed grid node that
 * needs a channel, a fixed list of VillagerTradeSlot objects, and machine-wide defaults for
 * automation mode and stock target. The grid uses it as a crafting provider: patterns come from
 * the slots, and pushed patterns go back to a slot through the binding's terminal id and slot
 * index. serverTick drives the slots each tick (clock sync and output flush), then on a staggered
 * interval does restocking and one rotating automatic exchange, and it stops as soon as any slot
 * is unsafe. Subclasses supply slot text, status, removal policy and the slot part of the NBT.
 */
package net.ixlatia.metrading.core;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.api.util.AECableType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.ixlatia.metrading.METrading;
import net.ixlatia.metrading.config.TradingConfig;
import net.ixlatia.metrading.network.ConfigAction;
import net.ixlatia.metrading.network.ConfigStatePayload;
import net.ixlatia.metrading.network.ConfigValidation;
import net.ixlatia.metrading.network.OfferConfigAction;
import net.ixlatia.metrading.network.OfferConfigStatePayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;

import org.jetbrains.annotations.Nullable;

public abstract class TradingMachineBlockEntity extends ModBlockEntity implements IInWorldGridNodeHost,
        IActionHost, ICraftingProvider {
    /**
     * Any node state change just marks the entity dirty, so writeData saves the node again.
     */
    private static final IGridNodeListener<TradingMachineBlockEntity> NODE_LISTENER =
            (machine, node) -> machine.setChanged();

    private final IManagedGridNode node;
    private final List<VillagerTradeSlot> slots;
    private final AutomationMode initialMode;
    /**
     * A random per-instance id carried in pattern bindings. readData replaces it with the saved
     * id, so patterns encoded before a reload still pass the terminal check in pushPattern.
     */
    private UUID terminalId = UUID.randomUUID();
    /**
     * The machine-wide default handed to slots when housing and activating offers. initialMode is
     * the fallback when a saved name is not recognised.
     */
    private AutomationMode defaultMode;
    private long defaultStockTarget = OfferAutomationConfig.DEFAULT_STOCK_TARGET;
    /**
     * The slot where the next automation round starts. serverTick and setSlotCursor keep it within
     * 0 to slot count minus 1.
     */
    private int slotCursor;

    protected TradingMachineBlockEntity(
            final BlockEntityType<?> type,
            final BlockPos pos,
            final BlockState state,
            final int slotCount,
            final double idlePowerUsage,
            final AutomationMode initialMode) {
        super(type, pos, state);
        // The node is only configured here. It joins the world in the first tick after
        // clearRemoved, once level is set.
        this.node = GridHelper.createManagedNode(this, NODE_LISTENER)
                .setInWorldNode(true)
                .setFlags(GridFlags.REQUIRE_CHANNEL)
                .setExposedOnSides(EnumSet.allOf(Direction.class))
                .setIdlePowerUsage(idlePowerUsage)
                .addService(ICraftingProvider.class, this);
        final List<VillagerTradeSlot> created = new ArrayList<>(slotCount);
        for (int i = 0; i < slotCount; ++i) {
            // Single-slot machines bind their slot as -1; multi-slot machines use the slot index.
            created.add(new VillagerTradeSlot(this, i, slotCount == 1 ? -1 : i));
        }
        // The immutable copy fixes the slot count for the entity's lifetime, which slot(),
        // validSlot and the cursor arithmetic all rely on.
        this.slots = List.copyOf(created);
        this.initialMode = initialMode;
        this.defaultMode = initialMode;
    }

    abstract String describeSlot(int slot);

    public abstract Component status();

    protected abstract boolean releaseVillagersOnRemoval();

    protected abstract Component releasedMessage(int slot);

    protected abstract void saveSlots(CompoundTag tag, HolderLookup.Provider registries);

    protected abstract void loadSlots(CompoundTag tag, HolderLookup.Provider registries);

    public boolean supportsPatterns() {
        return true;
    }

    @Override
    @Nullable
    public IGridNode getGridNode(final Direction direction) {
        return this.node.getNode();
    }

    @Nullable
    @Override
    public IGridNode getActionableNode() {
        return this.node.getNode();
    }

    @Override
    public AECableType getCableConnectionType(final Direction direction) {
        return AECableType.SMART;
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        // Node creation is deferred to the first tick. A pattern update is then requested, because
        // requestPatternUpdate does nothing while no node exists.
        GridHelper.onFirstTick(this, machine -> {
            machine.node.create(machine.level, machine.worldPosition);
            machine.requestPatternUpdate();
        });
    }

    @Override
    public void setRemoved() {
        // The node is destroyed before the base removal, so the grid drops this provider with the
        // entity.
        this.node.destroy();
        super.setRemoved();
    }

    public void setOwner(final Player player) {
        this.node.setOwningPlayer(Objects.requireNonNull(player));
    }

    @Nullable
    protected IGridNode gridNode() {
        return this.node.getNode();
    }

    boolean networkActive() {
        final IGridNode gridNode = this.node.getNode();
        return gridNode != null && gridNode.isActive();
    }

    @Nullable
    MEStorage activeStorage() {
        // Null whenever the node is missing or inactive, so callers must handle having no storage.
        return networkActive() ? node.getNode().getGrid().getStorageService().getInventory() : null;
    }

    IActionSource actionSource() {
        return IActionSource.ofMachine(this);
    }

    /**
     * Adapts an ME inventory to the coordinator's storage interface. simulateExtract uses
     * SIMULATE, extract and insert use MODULATE, and all three act under this machine's action
     * source and return the amount the storage reports.
     */
    TransactionCoordinator.Storage<AEItemKey> aeStorage(final MEStorage storage) {
        final IActionSource source = actionSource();
        return new TransactionCoordinator.Storage<>() {
            @Override
            public long simulateExtract(final AEItemKey key, final long amount) {
                return storage.extract(key, amount, Actionable.SIMULATE, source);
            }

            @Override
            public long extract(final AEItemKey key, final long amount) {
                return storage.extract(key, amount, Actionable.MODULATE, source);
            }

            @Override
            public long insert(final AEItemKey key, final long amount) {
                return storage.insert(key, amount, Actionable.MODULATE, source);
            }
        };
    }

    void requestPatternUpdate() {
        // With no node yet there is no grid to notify. clearRemoved requests again once the node
        // is created.
        if (this.node.getNode() != null) {
            ICraftingProvider.requestUpdate(this.node);
        }
    }

    void changedPatterns() {
        setChanged();
        requestPatternUpdate();
    }

    boolean spawnDrop(final ItemStack stack) {
        // Drops the stack at the block centre. It returns false when there is no level or the
        // world refuses the entity, so the caller knows the stack was not placed.
        return this.level != null && this.level.addFreshEntity(new ItemEntity(this.level,
                this.worldPosition.getX() + 0.5d,
                this.worldPosition.getY() + 0.5d,
                this.worldPosition.getZ() + 0.5d,
                stack));
    }

    public int slotCount() {
        return this.slots.size();
    }

    public UUID configurationId() {
        return this.terminalId;
    }

    VillagerTradeSlot slot(final int index) {
        if (!validSlot(index)) {
            // Unlike validSlot, this throws for a bad index. For 6 slots the message reads "slot
            // must be 0-5".
            throw new IllegalArgumentException("slot must be 0-" + (slots.size() - 1));
        }
        return slots.get(index);
    }

    protected boolean validSlot(final int index) {
        return index >= 0 && index < this.slots.size();
    }

    protected boolean anyUnsafe() {
        return this.slots.stream().anyMatch(VillagerTradeSlot::unsafe);
    }

    public int occupiedSlots() {
        return (int) this.slots.stream().filter(VillagerTradeSlot::occupied).count();
    }

    public boolean hasVillager() {
        return occupiedSlots() > 0;
    }

    public boolean hasVillager(final int slot) {
        return validSlot(slot) && this.slots.get(slot).occupied();
    }

    /**
     * Returns the lowest index whose occupied flag equals the argument, or -1. It picks the first
     * free slot for housing, and the first occupied slot for release and encoding.
     */
    private int firstSlot(final boolean occupied) {
        for (int i = 0; i < this.slots.size(); ++i) {
            if (this.slots.get(i).occupied() == occupied) {
                return i;
            }
        }
        return -1;
    }

    public boolean houseVillager(final CompoundTag data) {
        final int free = firstSlot(false);
        return free >= 0 && houseVillager(free, data);
    }

    public boolean houseVillager(final int slot, final CompoundTag data) {
        // Housing is refused while any slot is unsafe. A new villager gets the current default
        // mode and stock target.
        return !anyUnsafe() && validSlot(slot)
                && this.slots.get(slot).house(data, this.defaultMode, this.defaultStockTarget);
    }

    public boolean releaseVillager(@Nullable final Player requester) {
        final int occupied = firstSlot(true);
        return occupied >= 0 && releaseVillager(occupied, requester);
    }

    public boolean releaseVillager(final int slot, @Nullable final Player requester) {
        // The slot's release runs only after the unsafe and range checks pass. The action bar
        // message is sent only after a successful release.
        if (anyUnsafe() || !validSlot(slot) || !this.slots.get(slot).release()) {
            return false;
        }
        if (requester != null) {
            VersionCompat.actionBar(requester, releasedMessage(slot));
        }
        return true;
    }

    public boolean evacuateForRemoval() {
        // Removal is refused until every slot has been evacuated.
        // The client side does not evacuate.
        if (this.level == null || this.level.isClientSide()) {
            return true;
        }
        // Without any evacuation, removal is refused and the diagnostics are logged.
        if (anyUnsafe()) {
            METrading.LOGGER.error("Refusing to remove unsafe trading machine at {}: {}",
                    this.worldPosition, unsafeSummary());
            return false;
        }
        // Evacuation stops at the first slot that fails, which leaves later slots untouched, and
        // returning false refuses the removal.
        for (final VillagerTradeSlot slot : this.slots) {
            if (!slot.evacuate(releaseVillagersOnRemoval())) {
                return false;
            }
        }
        return true;
    }

    public static void serverTick(final Level level, final BlockPos pos, final BlockState state,
            final TradingMachineBlockEntity machine) {
        final long now = level.getGameTime();
        // Every slot gets the current game time before any flushing or automation.
        for (final VillagerTradeSlot slot : machine.slots) {
            slot.syncClock(now);
        }
        // Retry interrupted service work every game tick.
        for (final VillagerTradeSlot slot : machine.slots) {
            // The unsafe check runs before each flush, so a flush that makes a slot unsafe skips
            // the rest of this tick.
            if (machine.anyUnsafe()) {
                return;
            }
            slot.flushPendingOutput();
        }
        // Staggering is deterministic but independent of object identity and load order.
        final int interval = TradingConfig.MACHINE_TICK_INTERVAL.get();
        // Restock and automation run only when game time mod interval equals the position key mod
        // interval. For example, with interval 20 and floorMod(pos, 20) = 7 they run at ticks 7,
        // 27 and 47. floorMod keeps negative keys in 0..19, and an interval of 0 or less turns
        // this phase off.
        if (machine.anyUnsafe() || interval <= 0 || now % interval != Math.floorMod(pos.asLong(), interval)) {
            return;
        }
        for (final VillagerTradeSlot slot : machine.slots) {
            slot.restock(now);
        }
        // Restocking can flag a slot unsafe, and then automation is skipped for this tick.
        if (machine.anyUnsafe()) {
            return;
        }
        // At most one automatic exchange is serviced per tick while rotating fairness.
        for (int i = 0; i < machine.slots.size(); ++i) {
            // With 6 slots and cursor 4 the order is 4, 5, 0, 1, 2, 3. If slot 5 performs an
            // exchange the cursor becomes 0, so the next round starts just after the slot that was
            // served.
            final int idx = (machine.slotCursor + i) % machine.slots.size();
            if (machine.slots.get(idx).automate(now)) {
                machine.slotCursor = (idx + 1) % machine.slots.size();
                machine.setChanged();
                return;
            }
        }
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        if (anyUnsafe() || !supportsPatterns()) {
            return List.of();
        }
        // Patterns from all slots are joined in slot order and returned as an immutable list.
        final List<IPatternDetails> result = new ArrayList<>();
        for (final VillagerTradeSlot slot : this.slots) {
            result.addAll(slot.enabledPatterns(32));
        }
        return List.copyOf(result);
    }

    @Override
    public boolean pushPattern(final IPatternDetails details, final KeyCounter[] inputHolder) {
        if (anyUnsafe() || !supportsPatterns()) {
            return false;
        }
        final TradePatternDetails.Binding binding = TradePatternDetails.binding(details.getDefinition());
        // Only patterns bound to this terminal are accepted.
        if (binding == null || !this.terminalId.equals(binding.terminalId())) {
            return false;
        }
        // Slots are matched by their binding index.
        for (final VillagerTradeSlot slot : this.slots) {
            // bindingIndex is -1 on single-slot machines and the slot index otherwise, so at most
            // one slot matches. An unmatched index returns false.
            if (slot.bindingIndex() == binding.slotIndex()) {
                return slot.push(binding.offerIndex(), details, inputHolder);
            }
        }
        return false;
    }

    @Override
    public boolean isBusy() {
        // Also busy when no slot accepts patterns, so the grid does not push at all.
        return anyUnsafe() || !supportsPatterns()
                || this.slots.stream().noneMatch(VillagerTradeSlot::acceptsPatterns);
    }

    public ItemStack encodePattern(final int slot, final int offer) {
        if (anyUnsafe() || !validSlot(slot)) {
            return ItemStack.EMPTY;
        }
        final IPatternDetails pattern = this.slots.get(slot).pattern(offer);
        return pattern == null ? ItemStack.EMPTY : pattern.getDefinition().toStack();
    }

    public ItemStack encodeSelectedPattern(final int slot) {
        // An out-of-range slot gives EMPTY here, before the unsafe check in encodePattern.
        return validSlot(slot) ? encodePattern(slot, this.slots.get(slot).selectedOffer())
                : ItemStack.EMPTY;
    }

    public ItemStack encodeSelectedPattern() {
        final int occupied = firstSlot(true);
        return occupied < 0 ? ItemStack.EMPTY : encodeSelectedPattern(occupied);
    }

    public boolean applyConfiguration(final ConfigAction action, final int slot, final long value) {
        if (action == null) {
            return false;
        }
        return switch (action) {
            // REMOVE_VILLAGER and REFRESH change nothing through this path and return false.
            case REMOVE_VILLAGER -> false;
            case SET_MODE -> {
                // Machine-wide settings are only accepted with slot 0. The value is a mode
                // ordinal, and validMode checks it before values() is indexed.
                if (slot != 0 || !ConfigValidation.validMode(value)) {
                    yield false;
                }
                setMode(AutomationMode.values()[(int) value]);
                yield true;
            }
            case SET_STOCK -> {
                if (slot != 0 || !ConfigValidation.validStock(value)) {
                    yield false;
                }
                setStockTarget(value);
                yield true;
            }
            case SET_OFFER -> {
                // The offer must exist in the slot. It is then selected and activated with the
                // machine defaults.
                if (anyUnsafe() || !validSlot(slot) || !ConfigValidation.validOfferValue(value)
                        || !this.slots.get(slot).hasOffer((int) value)) {
                    yield false;
                }
                setSelectedOffer(slot, (int) value);
                yield true;
            }
            case SET_PATTERNS -> {
                if (anyUnsafe() || !supportsPatterns() || !validSlot(slot)
                        || !ConfigValidation.validBooleanValue(value)) {
                    yield false;
                }
                final VillagerTradeSlot target = this.slots.get(slot);
                // Patterns are toggled on the selected offer, so a selection that points to no
                // offer is refused. A value of 1 enables and 0 disables.
                if (!target.hasOffer(target.selectedOffer())) {
                    yield false;
                }
                setPatternsEnabled(slot, value == 1L);
                yield true;
            }
            case REFRESH -> false;
        };
    }

    public boolean applyOfferConfiguration(final OfferConfigAction action, final int slot, final int offer,
            final long value) {
        // Guards shared by every offer action: a known action, no unsafe slot, a valid slot and an
        // offer that exists in it.
        if (action == null || anyUnsafe() || !validSlot(slot) || !ConfigValidation.validOfferValue(offer)
                || !this.slots.get(slot).hasOffer(offer)) {
            return false;
        }
        final VillagerTradeSlot target = this.slots.get(slot);
        return switch (action) {
            case SELECT_OFFER -> {
                target.select(offer);
                yield true;
            }
            case SET_MODE -> {
                if (!ConfigValidation.validMode(value)) {
                    yield false;
                }
                target.setOfferMode(offer, AutomationMode.values()[(int) value]);
                yield true;
            }
            case SET_STOCK -> {
                if (!ConfigValidation.validStock(value)) {
                    yield false;
                }
                target.setOfferStockTarget(offer, value);
                yield true;
            }
            case SET_PATTERN -> {
                if (!supportsPatterns() || !ConfigValidation.validBooleanValue(value)) {
                    yield false;
                }
                target.setOfferPatternEnabled(offer, value == 1L);
                yield true;
            }
        };
    }

    public ConfigStatePayload configurationState(final UUID sessionToken, final BlockPos accessPos,
            final String message) {
        // The fourth argument is true only for multi-slot machines. The status text and each
        // slot's state are read at call time.
        return new ConfigStatePayload(sessionToken, accessPos, true, this.slots.size() > 1,
                supportsPatterns(), this.defaultMode.ordinal(), this.defaultStockTarget,
                networkActive(), message, status().getString(),
                this.slots.stream().map(VillagerTradeSlot::configurationState).toList());
    }

    public OfferConfigStatePayload offerConfigurationState(final UUID sessionToken, final BlockPos accessPos) {
        return new OfferConfigStatePayload(sessionToken, accessPos,
                this.slots.stream().map(VillagerTradeSlot::offerConfigurationState).toList());
    }

    public void setMode(final AutomationMode mode) {
        // Overwrites the mode of every offer in every slot, not just the default for new ones.
        this.defaultMode = Objects.requireNonNull(mode);
        for (final VillagerTradeSlot slot : this.slots) {
            slot.setAllModes(mode);
        }
        setChanged();
    }

    public void setStockTarget(final long stockTarget) {
        // Values below 1 are raised to 1, so 0 or -5 both become 1, and that clamped value is
        // pushed to every slot.
        this.defaultStockTarget = Math.max(1L, stockTarget);
        for (final VillagerTradeSlot slot : this.slots) {
            slot.setAllStockTargets(this.defaultStockTarget);
        }
        setChanged();
    }

    public void setSelectedOffer(final int slot, final int offer) {
        slot(slot).selectAndActivate(offer, this.defaultMode, this.defaultStockTarget);
    }

    public void setPatternsEnabled(final int slot, final boolean enabled) {
        final VillagerTradeSlot target = slot(slot);
        target.setOfferPatternEnabled(target.selectedOffer(), enabled);
    }

    public OfferAutomationConfig offerConfiguration(final int slot, final int offer) {
        // The offer is range-checked here, and slot() then throws for a bad slot index.
        if (!ConfigValidation.validOfferValue(offer)) {
            throw new IllegalArgumentException("offer out of range");
        }
        return slot(slot).offerConfiguration(offer);
    }

    public void setOfferMode(final int slot, final int offer, final AutomationMode mode) {
        slot(slot).setOfferMode(offer, mode);
    }

    public void setOfferStockTarget(final int slot, final int offer, final long stockTarget) {
        slot(slot).setOfferStockTarget(offer, stockTarget);
    }

    public void setOfferPatternEnabled(final int slot, final int offer, final boolean enabled) {
        slot(slot).setOfferPatternEnabled(offer, enabled);
    }

    public boolean resetUnsafe() {
        boolean reset = false;
        for (final VillagerTradeSlot slot : this.slots) {
            // Uses |= so that every slot is reset. The result is true if any slot was reset.
            reset |= slot.resetUnsafe();
        }
        return reset;
    }

    public boolean resetUnsafe(final int slot) {
        return slot(slot).resetUnsafe();
    }

    public Component slotStatus(final int slot) {
        return Component.literal(describeSlot(slot) + ": " + slot(slot).statusFields());
    }

    protected String unsafeSummary() {
        final List<String> diagnostics = this.slots.stream().filter(VillagerTradeSlot::unsafe)
                .map(VillagerTradeSlot::unsafeSummary).toList();
        // Joins the summaries of unsafe slots with ";", or gives "none" when no slot is unsafe.
        return diagnostics.isEmpty() ? "none" : String.join(";", diagnostics);
    }

    AutomationMode defaultMode() {
        return this.defaultMode;
    }

    long defaultStockTarget() {
        return this.defaultStockTarget;
    }

    List<VillagerTradeSlot> slots() {
        return this.slots;
    }

    int slotCursor() {
        return this.slotCursor;
    }

    void setSlotCursor(final int cursor) {
        // floorMod wraps the cursor into range. With 6 slots, -1 becomes 5 and 8 becomes 2.
        this.slotCursor = Math.floorMod(cursor, this.slots.size());
    }

    @Override
    protected void readData(final CompoundTag tag, @Nullable final HolderLookup.Provider registries) {
        // The node's own saved state is read from the nested "ae_node" tag.
        this.node.deserialize(VersionCompat.input(Nbt.getCompound(tag, "ae_node"), registries));
        final UUID savedId = Nbt.getUUID(tag, "terminal_id");
        if (savedId != null) {
            this.terminalId = savedId;
        }
        // An unrecognised saved mode name falls back to the subclass's initial mode.
        try {
            this.defaultMode = AutomationMode.valueOf(Nbt.getString(tag, "mode"));
        } catch (IllegalArgumentException ignored) {
            this.defaultMode = this.initialMode;
        }
        // A stored stock target of 0 or less reads back as 1, matching setStockTarget.
        this.defaultStockTarget = Math.max(1L, Nbt.getLong(tag, "stock_target"));
        // Slots load last, because subclasses pass the defaults just restored above into each
        // slot's load.
        loadSlots(tag, registries);
    }

    @Override
    protected void writeData(final CompoundTag tag, @Nullable final HolderLookup.Provider registries) {
        // The node is serialized into a separate output and stored as the nested "ae_node" tag
        // that readData reads back.
        final TagValueOutput nodeOutput = VersionCompat.output(registries);
        this.node.serialize(nodeOutput);
        tag.put("ae_node", nodeOutput.buildResult());
        Nbt.putUUID(tag, "terminal_id", this.terminalId);
        tag.putString("mode", this.defaultMode.name());
        tag.putLong("stock_target", this.defaultStockTarget);
        // The subclass writes its slot data into the same tag, after the base keys.
        saveSlots(tag, registries);
    }
}
