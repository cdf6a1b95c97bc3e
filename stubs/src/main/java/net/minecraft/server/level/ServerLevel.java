// Stand-in for Minecraft's ServerLevel: the server's world, ticked by the host.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.common.world.chunk.TicketController;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private List<TicketController> tickets = List.of();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public void setTicketControllers(List<TicketController> controllers) {
        tickets = controllers;
    }

    /** Loaded: within 2 chunks of the spawn (the origin), 10 of a player, or forced by a ticket. */
    @Override
    public boolean hasChunkAt(BlockPos pos) {
        ChunkPos chunk = ChunkPos.containing(pos);
        if (Math.max(Math.abs(chunk.x()), Math.abs(chunk.z())) <= 2) return true;
        for (ServerPlayer player : players()) {
            ChunkPos at = ChunkPos.containing(player.blockPosition());
            if (Math.max(Math.abs(chunk.x() - at.x()), Math.abs(chunk.z() - at.z())) <= 10) return true;
        }
        return tickets.stream().anyMatch(controller -> controller.forcedChunks(this).contains(chunk));
    }

    public List<ServerPlayer> players() {
        return server.getPlayers().stream().filter(player -> player.level() == this).toList();
    }

    /** One game tick: the clock advances, then the tickers of block entities in loaded chunks run. */
    public void tick() {
        gameTime++;
        for (BlockEntity blockEntity : blockEntities()) {
            // An entity removed by an earlier ticker this tick is skipped.
            if (!blockEntity.isRemoved() && getBlockEntity(blockEntity.getBlockPos()) == blockEntity
                    && hasChunkAt(blockEntity.getBlockPos())) {
                tickBlockEntity(blockEntity, blockEntity.getType());
            }
        }
        removeDiscardedEntities();
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(BlockEntity blockEntity, BlockEntityType<T> type) {
        BlockEntityTicker<T> ticker = blockEntity.getBlockState().getTicker(this, type);
        if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), blockEntity.getBlockState(), (T) blockEntity);
    }
}
