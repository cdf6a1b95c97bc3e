/*
 * A six-slot trading machine built on the shared trading machine base, with 6.0 idle power and
 * automation DISABLED at start. It adds an owner UUID kept in its own NBT and lets a villager
 * carrier be taken out of a single slot. Its saved data holds the slots as an ordered "slots"
 * list, plus the automation cursor and the owner. Loading also accepts an older layout that kept
 * one villager at the root of the tag.
 */
package net.ixlatia.metrading.core;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class TradingArrayBlockEntity extends TradingMachineBlockEntity {
    public static final int SLOT_COUNT = 6;

    @Nullable
    private UUID ownerId;

    public TradingArrayBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModContent.TRADING_ARRAY_BLOCK_ENTITY.get(), pos, state, SLOT_COUNT, 6.0d,
                AutomationMode.DISABLED);
    }

    @Override
    public void setOwner(final Player player) {
        super.setOwner(player);
        // The id is kept in this entity's own field as well as on the managed node. setChanged
        // makes saveSlots write it under "owner_id".
        this.ownerId = Objects.requireNonNull(player).getUUID();
        setChanged();
    }

    @Nullable
    public UUID ownerId() {
        // Lazy fallback: when no id is known, the node's owning player profile is adopted.
        // setChanged runs only if that gives a value, so the adopted id is then persisted.
        if (this.ownerId == null && gridNode() != null) {
            this.ownerId = gridNode().getOwningPlayerProfileId();
            if (this.ownerId != null) {
                setChanged();
            }
        }
        return this.ownerId;
    }

    public ItemStack extractVillagerCarrier(final int slot) {
        // Refused with EMPTY while any slot is unsafe or the index is out of range. A non-empty
        // result means the slot's contents changed, so the grid is asked to refetch patterns.
        if (anyUnsafe() || !validSlot(slot)) {
            return ItemStack.EMPTY;
        }
        final ItemStack extracted = slot(slot).extractCarrier();
        if (!extracted.isEmpty()) {
            requestPatternUpdate();
        }
        return extracted;
    }

    @Override
    String describeSlot(final int slot) {
        return "T3 Trading Array slot " + slot;
    }

    @Override
    public Component status() {
        // Pending counts and enabled pattern counts are summed over all six slots. Unsafe is the
        // number of flagged slots, and only when it is above zero is the per-slot diagnostic
        // summary appended.
        final long pending = slots().stream().mapToLong(VillagerTradeSlot::pendingCount).sum();
        final long patterns = slots().stream().mapToLong(VillagerTradeSlot::enabledPatternCount).sum();
        final long unsafe = slots().stream().filter(VillagerTradeSlot::unsafe).count();
        return Component.literal("T3 Trading Array: villagers=" + occupiedSlots()
                + '/' + SLOT_COUNT + ", network=" + networkActive() + ", mode="
                + defaultMode().name().toLowerCase(Locale.ROOT) + ", patterns=" + patterns
                + ", pending=" + pending + ", unsafe_slots=" + unsafe
                + (unsafe > 0 ? ", unsafe=" + unsafeSummary() : "") + ", stock="
                + defaultStockTarget());
    }

    @Override
    protected boolean releaseVillagersOnRemoval() {
        // False makes evacuateForRemoval pass false to every slot's evacuate, unlike the
        // single-slot terminal, which passes true.
        return false;
    }

    @Override
    protected Component releasedMessage(final int slot) {
        return Component.translatable("message.metrading.released_slot", slot);
    }

    @Override
    protected void loadSlots(final CompoundTag tag, final HolderLookup.Provider registries) {
        this.ownerId = Nbt.getUUID(tag, "owner_id");
        if (this.ownerId == null && gridNode() != null) {
            this.ownerId = gridNode().getOwningPlayerProfileId();
        }
        // setSlotCursor wraps whatever was saved into 0-5 with floorMod, so a stale value such as
        // 8 resumes at slot 2.
        setSlotCursor(Nbt.getInt(tag, "automation_cursor"));
        final ListTag saved = Nbt.has(tag, "slots", Tag.TAG_LIST)
                ? Nbt.getList(tag, "slots")
                : new ListTag();
        // Older layout: there is no slots list but there is a root "villager" compound. The root
        // tag itself is then loaded into slot 0, and slots 1-5 are loaded from empty tags.
        final boolean legacySingleVillager = saved.isEmpty() && Nbt.has(tag, "villager", Tag.TAG_COMPOUND);
        for (int i = 0; i < SLOT_COUNT; ++i) {
            // All six slots are always loaded. With a saved list of 4 entries, slots 4 and 5 load
            // empty tags with the current default mode and stock target, which readData restored
            // before calling this.
            final CompoundTag slotTag = legacySingleVillager
                    ? (i == 0 ? tag : new CompoundTag())
                    : (i < saved.size() ? Nbt.getCompound(saved, i) : new CompoundTag());
            slot(i).load(slotTag, registries, defaultMode(), defaultStockTarget());
        }
    }

    @Override
    protected void saveSlots(final CompoundTag tag, final HolderLookup.Provider registries) {
        // The owner is only written when known, so a later load can still fall back to the grid
        // node's profile.
        if (this.ownerId != null) {
            Nbt.putUUID(tag, "owner_id", this.ownerId);
        }
        tag.putInt("automation_cursor", slotCursor());
        // Slots are written in index order, so list position equals slot index when loadSlots
        // reads them back.
        final ListTag list = new ListTag();
        for (final VillagerTradeSlot slot : slots()) {
            final CompoundTag slotTag = new CompoundTag();
            slot.save(slotTag, registries);
            list.add(slotTag);
        }
        tag.put("slots", list);
    }
}
