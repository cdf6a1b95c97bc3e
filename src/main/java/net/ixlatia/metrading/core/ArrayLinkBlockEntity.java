/*
 * Holds one Array Link's persisted state: the placing owner plus the target array's dimension,
 * position, configuration id and owner, copied from a bound card by pair. resolveTarget is the one
 * validation path: it checks dimension, distance, chunk availability (acquiring or dropping a
 * force-load ticket through ArrayLinkTickets), block entity type and identity, then returns the
 * array or null. Every exit from it records a readable reason in diagnostic. The server tick calls
 * it on an interval, and unlink, removal and most validation failures release this position's
 * ticket.
 */
package net.ixlatia.metrading.core;

import java.util.UUID;

import net.ixlatia.metrading.config.TradingConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class ArrayLinkBlockEntity extends ModBlockEntity {
    /**
     * UUID of the placing player; while null, mayUse rejects everyone, operators included.
     */
    private @Nullable UUID owner;
    private @Nullable Identifier targetDimension;
    private @Nullable BlockPos targetPos;
    private @Nullable UUID targetId;
    private @Nullable UUID targetOwner;
    /**
     * Status text shown to players; it is not saved, and readData rebuilds it from whether a
     * target position exists.
     */
    private String diagnostic = "unlinked";
    /**
     * Game time at or after which the next tick re-validates. It is not saved, so it starts at
     * zero after load and the first tick validates at once.
     */
    private long nextResolveTick;

    public ArrayLinkBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.ARRAY_LINK_BLOCK_ENTITY.get(), pos, state);
    }

    public void setOwner(Player player) {
        owner = player.getUUID();
        setChanged();
    }

    public @Nullable UUID ownerId() {
        return owner;
    }

    public boolean mayUse(Player player) {
        return owner != null && (owner.equals(player.getUUID()) || VersionCompat.isOperator(player));
    }

    public boolean pair(ItemStack card, Player player) {
        // A card with no complete binding yields null and fails here with the same ownership
        // message.
        var binding = ArrayLinkCardItem.binding(card);
        if (binding == null || !ArrayLinkSecurity.mayPair(owner, binding.owner(), binding.owner(),
                player.getUUID(), VersionCompat.isOperator(player))) {
            diagnostic = "ownership check failed";
            setChanged();
            return false;
        }
        if (level == null || !VersionCompat.id(level.dimension()).equals(binding.dimension())) {
            diagnostic = "Array Link targets must be in the same dimension";
            setChanged();
            return false;
        }
        // Dropping the old ticket before the fields change means acquire later sees no previous
        // chunk for this link and applies the per-dimension limit afresh.
        releaseTicket();
        targetDimension = binding.dimension();
        targetPos = binding.pos().immutable();
        targetId = binding.arrayId();
        targetOwner = binding.owner();
        diagnostic = "linked; target pending validation";
        // Zeroing the schedule makes the next server tick validate again, besides the direct
        // resolve below.
        nextResolveTick = 0L;
        setChanged();
        // Pairing reports success only if the target resolves now; the stored fields stay set on
        // failure, so later ticks keep retrying.
        return resolveTarget() != null;
    }

    public void unlink() {
        releaseTicket();
        targetDimension = null;
        targetPos = null;
        targetId = null;
        targetOwner = null;
        diagnostic = "unlinked";
        setChanged();
    }

    public boolean pointsTo(UUID id, BlockPos pos) {
        // Both the configuration id and the position must match, so another array at the same spot
        // or the same id elsewhere does not count.
        return targetId != null && targetId.equals(id) && targetPos != null && targetPos.equals(pos);
    }

    public @Nullable TradingArrayBlockEntity resolveTarget() {
        // Client-side instances and incomplete links report unlinked without touching tickets.
        if (!(level instanceof ServerLevel server) || targetPos == null || targetDimension == null || targetId == null) {
            diagnostic = "unlinked";
            return null;
        }
        if (!VersionCompat.id(server.dimension()).equals(targetDimension)) {
            diagnostic = "target dimension does not match this link";
            releaseTicket();
            return null;
        }
        // Distance is checked before any chunk is forced or queried, so an out-of-range target
        // never gains a ticket.
        String policyFailure = ArrayLinkTickets.validateDistance(worldPosition, targetPos);
        if (policyFailure != null) {
            diagnostic = policyFailure;
            releaseTicket();
            return null;
        }
        // With force loading on, acquire keeps the target chunk loaded; with it off, any leftover
        // ticket is dropped and the target is usable only if its chunk is already loaded.
        if (TradingConfig.ARRAY_LINK_FORCE_LOADING.get()) {
            String failure = ArrayLinkTickets.acquire(server, worldPosition, targetPos);
            if (failure != null) {
                diagnostic = failure;
                return null;
            }
        } else {
            releaseTicket();
            if (!server.hasChunkAt(targetPos)) {
                diagnostic = "target chunk is unloaded; force loading is disabled";
                return null;
            }
        }
        if (!(server.getBlockEntity(targetPos) instanceof TradingArrayBlockEntity array)) {
            diagnostic = "target is not a loaded Trading Array";
            releaseTicket();
            return null;
        }
        // The array at the position must still carry the configuration id and owner captured from
        // the card; a null stored owner also fails.
        if (!targetId.equals(array.configurationId()) || targetOwner == null || !targetOwner.equals(array.ownerId())) {
            diagnostic = "target identity or ownership no longer matches";
            releaseTicket();
            return null;
        }
        diagnostic = "linked and ready";
        return array;
    }

    public String diagnostic() {
        return diagnostic;
    }

    // Re-validates the link target every 100 ticks.
    public static void serverTick(Level level, BlockPos pos, BlockState state, ArrayLinkBlockEntity link) {
        if (level.getGameTime() < link.nextResolveTick) {
            return;
        }
        // Example: a run at game time 1000 schedules the next for 1100, and ticks in between
        // return early.
        link.nextResolveTick = level.getGameTime() + 100L;
        // Unlinked entities only reschedule and do no validation work.
        if (link.targetPos != null) {
            link.resolveTarget();
        }
    }

    private void releaseTicket() {
        if (level instanceof ServerLevel server) {
            ArrayLinkTickets.release(server, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        // The ticket is released before the superclass removal so no forced chunk stays recorded
        // for a removed block entity.
        releaseTicket();
        super.setRemoved();
    }

    @Override
    protected void readData(CompoundTag tag, HolderLookup.@Nullable Provider registries) {
        owner = Nbt.getUUID(tag, "owner");
        // A missing or unparsable dimension becomes null, which resolveTarget treats as unlinked.
        targetDimension = tag.contains("target_dimension") ? Identifier.tryParse(Nbt.getString(tag, "target_dimension")) : null;
        targetPos = tag.contains("target_pos") ? BlockPos.of(Nbt.getLong(tag, "target_pos")) : null;
        targetId = Nbt.getUUID(tag, "target_id");
        targetOwner = Nbt.getUUID(tag, "target_owner");
        // The real status replaces this text on the next server tick, since nextResolveTick
        // restarts at zero.
        diagnostic = targetPos == null ? "unlinked" : "linked; target pending validation";
    }

    @Override
    protected void writeData(CompoundTag tag, HolderLookup.@Nullable Provider registries) {
        // Null fields are skipped rather than written.
        if (owner != null) Nbt.putUUID(tag, "owner", owner);
        if (targetDimension != null) tag.putString("target_dimension", targetDimension.toString());
        if (targetPos != null) tag.putLong("target_pos", targetPos.asLong());
        if (targetId != null) Nbt.putUUID(tag, "target_id", targetId);
        if (targetOwner != null) Nbt.putUUID(tag, "target_owner", targetOwner);
    }
}
