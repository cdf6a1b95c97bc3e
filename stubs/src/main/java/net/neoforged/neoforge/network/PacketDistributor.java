// Stand-in for NeoForge's PacketDistributor: queues server-to-client payloads for the host to deliver.
package net.neoforged.neoforge.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    /** Payloads waiting to reach a player's client, in send order. */
    public static final Queue<Sent> TO_CLIENT = new ConcurrentLinkedQueue<>();

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        TO_CLIENT.add(new Sent(player, payload));
    }

    public record Sent(ServerPlayer player, CustomPacketPayload payload) {
    }
}
