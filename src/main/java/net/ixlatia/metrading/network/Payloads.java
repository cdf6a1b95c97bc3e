/*
 * Lists the payload kinds to register: server-bound ones paired with the handler that receives the
 * decoded payload and the sending ServerPlayer, and client-bound ones as bare identifiers.
 */
package net.ixlatia.metrading.network;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

public final class Payloads {
    public record ServerBound<T extends TradingPayload>(PayloadId<T> id, BiConsumer<T, ServerPlayer> handler) {
    }

    public static final List<ServerBound<?>> SERVER_BOUND = List.of(
            new ServerBound<>(ConfigUpdatePayload.ID, TradingNetwork::handleUpdate),
            new ServerBound<>(OfferConfigUpdatePayload.ID, TradingNetwork::handleOfferUpdate));
    public static final List<PayloadId<?>> CLIENT_BOUND = List.of(
            ConfigStatePayload.ID,
            OfferConfigStatePayload.ID);

    /**
     * No instances; only the static lists are used.
     */
    private Payloads() {
    }
}
