// Stand-in for NeoForge's PacketDistributor: hands server-to-client payloads to the host's connection.
package net.neoforged.neoforge.network;

import host.Client;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Client.toClient(player, payload);
    }
}
