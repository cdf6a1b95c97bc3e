package net.ixlatia.metrading.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A {@link CustomPacketPayload} whose packet type comes from its {@link PayloadId}. */
public interface TradingPayload extends CustomPacketPayload {
    PayloadId<?> payloadId();

    void write(FriendlyByteBuf buf);

    @Override
    @SuppressWarnings("unchecked")
    default Type<? extends CustomPacketPayload> type() {
        // Unchecked: relies on payloadId() returning a Type for this payload class.
        return (Type<? extends CustomPacketPayload>) payloadId().type();
    }
}
