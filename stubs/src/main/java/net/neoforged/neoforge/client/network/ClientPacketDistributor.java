// Stand-in for NeoForge's ClientPacketDistributor: queues client-to-server payloads for the host to deliver.
package net.neoforged.neoforge.client.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    /** Payloads waiting to reach the server, in send order. */
    public static final Queue<CustomPacketPayload> TO_SERVER = new ConcurrentLinkedQueue<>();

    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        TO_SERVER.add(payload);
    }
}
