/*
 * Applies the link distance policy and manages chunk force-loading for Array Links. A static map
 * grouped by dimension records which target chunk each link position currently forces. That record
 * lets acquire move a link's ticket to a new chunk and cap the forcing links per dimension, and
 * lets release unforce the chunk and prune empty dimensions. acquire and release are synchronized
 * on the class because they share this map.
 */
package net.ixlatia.metrading.core;

import java.util.HashMap;
import java.util.Map;

import net.ixlatia.metrading.config.TradingConfig;
import net.ixlatia.metrading.platform.Platform;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class ArrayLinkTickets {
    // Force-loaded target chunk per link position, grouped by dimension.
    private static final Map<Identifier, Map<BlockPos, ChunkPos>> ACTIVE = new HashMap<>();

    /**
     * Distance is the larger of the x and z chunk gaps, with y ignored; example: link at x=5
     * (chunk 0) and target at x=40 (chunk 2) in the same z chunk gives 2, allowed when the limit
     * is at least 2, and in range returns null.
     */
    public static String validateDistance(BlockPos link, BlockPos target) {
        int maxDistance = TradingConfig.ARRAY_LINK_MAX_DISTANCE_CHUNKS.get();
        int dx = SectionPos.blockToSectionCoord(link.getX())
                - SectionPos.blockToSectionCoord(target.getX());
        int dz = SectionPos.blockToSectionCoord(link.getZ())
                - SectionPos.blockToSectionCoord(target.getZ());
        return Math.max(Math.abs(dx), Math.abs(dz)) > maxDistance
                ? "target exceeds the configured link distance" : null;
    }

    public static synchronized String acquire(ServerLevel level, BlockPos link, BlockPos target) {
        if (!TradingConfig.ARRAY_LINK_FORCE_LOADING.get()) {
            return "target chunk is unloaded; force loading is disabled";
        }
        String distanceFailure = validateDistance(link, target);
        if (distanceFailure != null) {
            return distanceFailure;
        }
        ChunkPos targetChunk = VersionCompat.chunk(target);
        Identifier dimension = VersionCompat.id(level.dimension());
        Map<BlockPos, ChunkPos> active = ACTIVE.computeIfAbsent(dimension, ignored -> new HashMap<>());
        ChunkPos previous = active.get(link);
        // The same chunk is already forced for this link, so nothing changes and no extra slot is
        // used.
        if (targetChunk.equals(previous)) {
            return null;
        }
        // The cap counts only links gaining their first ticket; example: with a limit of 2 and two
        // links active, a third is refused but either existing link may move to another chunk.
        if (previous == null && active.size() >= TradingConfig.ARRAY_LINK_MAX_FORCE_LOADED.get()) {
            return "force-loaded Array Link limit reached in this dimension";
        }
        if (previous != null) {
            // The old chunk is unforced before the new one is forced.
            Platform.get().forceChunk(level, link, previous, false);
        }
        if (!Platform.get().forceChunk(level, link, targetChunk, true)) {
            // The previous chunk is already unforced, so the link no longer holds any ticket.
            active.remove(link);
            return "target chunk ticket could not be acquired";
        }
        // Keyed by an immutable copy so later changes to a mutable caller position cannot alter
        // the key.
        active.put(link.immutable(), targetChunk);
        return null;
    }

    public static synchronized void release(ServerLevel level, BlockPos link) {
        Map<BlockPos, ChunkPos> active = ACTIVE.get(VersionCompat.id(level.dimension()));
        if (active == null) {
            return;
        }
        // Only a chunk recorded here is unforced; releasing a link with no entry does nothing.
        ChunkPos target = active.remove(link);
        if (target != null) {
            Platform.get().forceChunk(level, link, target, false);
        }
        if (active.isEmpty()) {
            ACTIVE.remove(VersionCompat.id(level.dimension()));
        }
    }

    private ArrayLinkTickets() {
    }
}
