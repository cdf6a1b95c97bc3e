/*
 * Separates loader-specific services from common code: mod detection, the config directory, packet
 * sending, chunk forcing and block entity and creative tab creation. An implementation is
 * installed into a volatile static holder with install, and get returns it. get throws
 * NullPointerException with a message if called before install.
 */
package net.ixlatia.metrading.platform;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.BiFunction;

import net.ixlatia.metrading.network.TradingPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Abstraction over loader-specific services. */
public interface Platform {

    /**
     * Interface fields are implicitly final and cannot be reassigned, so the mutable instance
     * lives in this nested class; volatile makes an installed instance visible to other threads.
     */
    final class Holder {
        private static volatile Platform instance;
        private Holder() {}
    }

    static Platform get() {
        // Fails loudly if no implementation was installed before first use.
        return Objects.requireNonNull(Holder.instance, "ME Trading platform not initialized");
    }

    /**
     * Overwrites any earlier instance; installing null makes later get calls fail.
     */
    static void install(Platform platform) {
        Holder.instance = platform;
    }

    boolean isModLoaded(String modId);

    /** Path to the instance's {@code config} directory. */
    Path configDir();

    void sendToPlayer(ServerPlayer player, TradingPayload payload);

    void sendToServer(TradingPayload payload);

    boolean forceChunk(ServerLevel level, BlockPos pos, ChunkPos chunk, boolean enable);

    /** Creates a BlockEntityType without exposing loader builder APIs. */
    <T extends BlockEntity> BlockEntityType<T> blockEntityType(
        BiFunction<BlockPos, BlockState, T> factory,
        Block... blocks);

    CreativeModeTab.Builder creativeTab();
}
