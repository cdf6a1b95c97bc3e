/*
 * Client-to-server request to change a setting of one offer in one slot, carrying session token,
 * block position, action code, slot, offer index and a long value in a fixed order shared by read
 * and write.
 */
package net.ixlatia.metrading.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

public record OfferConfigUpdatePayload(UUID sessionToken, BlockPos pos, int actionId, int slot, int offer, long value)
        implements TradingPayload {
    public static final PayloadId<OfferConfigUpdatePayload> ID = PayloadId.of("offer_config_update",
            OfferConfigUpdatePayload::read);

    public static OfferConfigUpdatePayload read(FriendlyByteBuf buf) {
        return new OfferConfigUpdatePayload(buf.readUUID(), buf.readBlockPos(), buf.readUnsignedByte(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarLong());
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeUUID(sessionToken);
        buf.writeBlockPos(pos);
        // Sent as one byte and read back unsigned, so only 0 to 255 round-trips.
        buf.writeByte(actionId);
        buf.writeVarInt(slot);
        buf.writeVarInt(offer);
        buf.writeVarLong(value);
    }

    public OfferConfigAction action() {
        return OfferConfigAction.byId(actionId);
    }

    @Override
    public PayloadId<OfferConfigUpdatePayload> payloadId() {
        return ID;
    }
}
