/*
 * Implements Platform with NeoForge's own services, each method handing its arguments straight to
 * one NeoForge or vanilla call. The only state is TICKETS, the controller behind forceChunk.
 * NeoForge accepts its tickets only once METradingNeoForge has registered it, so forceChunk must
 * not run before that registration.
 */
package net.ixlatia.metrading.neoforge;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.BiFunction;

import net.ixlatia.metrading.METrading;
import net.ixlatia.metrading.network.TradingPayload;
import net.ixlatia.metrading.platform.Platform;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.network.PacketDistributor;

/** The Platform on NeoForge. */
final class NeoPlatform implements Platform {
    /**
     * Array Link tickets. METradingNeoForge registers this controller; NeoForge refuses tickets
     * from a controller that was never registered.
     */
    static final TicketController TICKETS = new TicketController(METrading.id("array_link"));

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public void sendToPlayer(ServerPlayer player, TradingPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * ClientPacketDistributor belongs to the client, so this method is for client-side callers;
     * server code sends with sendToPlayer instead.
     */
    @Override
    public void sendToServer(TradingPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }

    /**
     * Tickets are keyed by pos as their owner and by the chunk's x and z. With enable true the
     * ticket is added and with false it is removed; the boolean NeoForge reports is returned
     * unchanged.
     */
    @Override
    public boolean forceChunk(ServerLevel level, BlockPos pos, ChunkPos chunk, boolean enable) {
        // The chunk is force-loaded with ticking, so the machine in it keeps trading.
        return TICKETS.forceChunk(level, pos, chunk.x(), chunk.z(), enable, true);
    }

    @Override
    public <T extends BlockEntity> BlockEntityType<T> blockEntityType(
            BiFunction<BlockPos, BlockState, T> factory, Block... blocks) {
        // Set.of throws on a duplicate or null block, so each block must be passed exactly once.
        // factory::apply adapts the BiFunction to the supplier form that BlockEntityType expects.
        return new BlockEntityType<>(factory::apply, Set.of(blocks));
    }

    @Override
    public CreativeModeTab.Builder creativeTab() {
        return CreativeModeTab.builder();
    }
}
