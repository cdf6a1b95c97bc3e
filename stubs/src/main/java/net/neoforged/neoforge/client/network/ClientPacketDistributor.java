// Stand-in for NeoForge's ClientPacketDistributor: hands client-to-server payloads to the host's connection.
package net.neoforged.neoforge.client.network;

import host.Client;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    public static void sendToServer(CustomPacketPayload payload) {
        Client.toServer(payload);
    }
}
