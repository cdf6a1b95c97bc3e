package net.ixlatia.metrading.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A {@link CustomPacketPayload} whose packet type comes from its {@link PayloadId}. */
public interface TradingPayload extends CustomPacketPayload {
    PayloadId<?> payloadId();

    void write(FriendlyByteBuf buf);

    @Override
    default Type<? extends CustomPacketPayload> type() {
        return payloadId().type();
    }
}
