/*
 * Client-to-server request to change one setting of a configuration session, identified by session
 * token and block position, with an action code, a slot number and a long value; read takes the
 * fields in the order write sends them.
 */
package net.ixlatia.metrading.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

public record ConfigUpdatePayload(UUID sessionToken, BlockPos pos, int actionId, int slot, long value)
        implements TradingPayload {
    public static final PayloadId<ConfigUpdatePayload> ID = PayloadId.of("config_update", ConfigUpdatePayload::read);

    public static ConfigUpdatePayload read(FriendlyByteBuf buf) {
        return new ConfigUpdatePayload(buf.readUUID(), buf.readBlockPos(), buf.readUnsignedByte(),
                buf.readVarInt(), buf.readVarLong());
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeUUID(sessionToken);
        buf.writeBlockPos(pos);
        // Only the low 8 bits are sent and read back unsigned, so actionId round-trips only within
        // 0 to 255.
        buf.writeByte(actionId);
        buf.writeVarInt(slot);
        buf.writeVarLong(value);
    }

    public ConfigAction action() {
        return ConfigAction.byId(actionId);
    }

    @Override
    public PayloadId<ConfigUpdatePayload> payloadId() {
        return ID;
    }
}
