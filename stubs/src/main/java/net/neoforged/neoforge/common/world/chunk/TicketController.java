// Stand-in for NeoForge's TicketController: force-loads chunks on behalf of owner block positions.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class TicketController {
    private final Identifier id;
    private boolean registered;
    private final Map<ServerLevel, Map<ChunkPos, Set<Ticket>>> forced = new HashMap<>();

    public TicketController(Identifier id) {
        this.id = id;
    }

    void markRegistered() {
        registered = true;
    }

    /** Adding returns true, also for a ticket already held; removing returns whether one was held. */
    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        if (!registered) throw new IllegalStateException(id + " is not registered");
        ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
        // Tickets are only recorded in this map, while NeoForge's controller also makes the server
        // keep the chunk loaded.
        Map<ChunkPos, Set<Ticket>> chunks = forced.computeIfAbsent(level, ignored -> new HashMap<>());
        Set<Ticket> tickets = chunks.computeIfAbsent(chunk, ignored -> new HashSet<>());
        Ticket ticket = new Ticket(owner, ticking);
        boolean removed = !add && tickets.remove(ticket);
        if (add) tickets.add(ticket);
        if (tickets.isEmpty()) chunks.remove(chunk);
        return add || removed;
    }

    public Set<ChunkPos> forcedChunks(ServerLevel level) {
        return Set.copyOf(forced.getOrDefault(level, Map.of()).keySet());
    }

    private record Ticket(BlockPos owner, boolean ticking) {}
}
