// Stand-in for NeoForge's TicketController: force-loads chunks on behalf of owner block positions.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class TicketController {
    private final Identifier id;
    private boolean registered;
    // Per level: each forced chunk and the tickets holding it.
    private final Map<ServerLevel, Map<ChunkPos, Set<Ticket>>> forced = new WeakHashMap<>();

    public TicketController(Identifier id) {
        this.id = id;
    }

    void markRegistered() {
        registered = true;
    }

    /**
     * Adds or removes the owner's ticket on the chunk. Adding returns true once the ticket is held,
     * also when it already was; removing returns whether a ticket was removed. A controller that
     * was never registered is refused.
     */
    public synchronized boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ,
                                           boolean add, boolean ticking) {
        if (!registered) {
            throw new IllegalStateException("Ticket controller " + id + " is not registered");
        }
        ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
        Map<ChunkPos, Set<Ticket>> chunks = forced.computeIfAbsent(level, ignored -> new HashMap<>());
        Ticket ticket = new Ticket(owner.immutable(), ticking);
        if (add) {
            chunks.computeIfAbsent(chunk, ignored -> new HashSet<>()).add(ticket);
            return true;
        }
        Set<Ticket> tickets = chunks.get(chunk);
        if (tickets == null || !tickets.remove(ticket)) {
            return false;
        }
        if (tickets.isEmpty()) {
            chunks.remove(chunk);
        }
        return true;
    }

    /** The chunks this controller keeps loaded in the level. */
    public synchronized Set<ChunkPos> forcedChunks(ServerLevel level) {
        return Set.copyOf(forced.getOrDefault(level, Map.of()).keySet());
    }

    private record Ticket(BlockPos owner, boolean ticking) {
    }
}
