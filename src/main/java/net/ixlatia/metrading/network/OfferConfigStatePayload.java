/*
 * Server-to-client list of per-offer settings for up to six slots: each slot holds its index and
 * up to MAX_TRANSMITTED_OFFERS offers, each with an index, mode byte, stock target and pattern
 * flag. write caps both list lengths and read rejects counts above the same caps, taking fields in
 * the order they are written.
 */
package net.ixlatia.metrading.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

public record OfferConfigStatePayload(UUID sessionToken, BlockPos pos, List<SlotState> slots)
        implements TradingPayload {
    private static final int MAX_SLOTS = 6;
    public static final PayloadId<OfferConfigStatePayload> ID = PayloadId.of("offer_config_state",
            OfferConfigStatePayload::read);

    /**
     * List.copyOf makes slots unmodifiable and throws on a null list or a null element.
     */
    public OfferConfigStatePayload {
        slots = List.copyOf(slots);
    }

    public static OfferConfigStatePayload read(FriendlyByteBuf buf) {
        UUID token = buf.readUUID();
        BlockPos pos = buf.readBlockPos();
        int slotCount = boundedCount(buf, MAX_SLOTS, "slot");
        List<SlotState> slots = new ArrayList<>(slotCount);
        for (int i = 0; i < slotCount; i++) {
            slots.add(SlotState.decode(buf));
        }
        return new OfferConfigStatePayload(token, pos, List.copyOf(slots));
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeUUID(sessionToken);
        buf.writeBlockPos(pos);
        // Slots beyond six are dropped so the written count stays within read's bound.
        int count = Math.min(MAX_SLOTS, slots.size());
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            slots.get(i).encode(buf);
        }
    }

    @Override
    public PayloadId<OfferConfigStatePayload> payloadId() {
        return ID;
    }

    /**
     * Counts outside 0 to max fail the packet with DecoderException before any list is sized.
     */
    private static int boundedCount(FriendlyByteBuf buf, int max, String what) {
        int count = buf.readVarInt();
        if (count < 0 || count > max) {
            throw new DecoderException("Invalid " + what + " count: " + count);
        }
        return count;
    }

    public record SlotState(int index, List<OfferState> offers) {
        public SlotState {
            offers = List.copyOf(offers);
        }

        private void encode(FriendlyByteBuf buf) {
            buf.writeVarInt(index);
            int count = Math.min(ConfigValidation.MAX_TRANSMITTED_OFFERS, offers.size());
            buf.writeVarInt(count);
            for (int i = 0; i < count; i++) {
                offers.get(i).encode(buf);
            }
        }

        private static SlotState decode(FriendlyByteBuf buf) {
            int index = buf.readVarInt();
            int count = boundedCount(buf, ConfigValidation.MAX_TRANSMITTED_OFFERS, "offer");
            List<OfferState> offers = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                offers.add(OfferState.decode(buf));
            }
            return new SlotState(index, List.copyOf(offers));
        }
    }

    public record OfferState(int index, int mode, long stockTarget, boolean patternEnabled) {
        private void encode(FriendlyByteBuf buf) {
            buf.writeVarInt(index);
            // Only the low 8 bits of mode are written; decode reads it unsigned and then requires
            // ConfigValidation.validMode to accept it.
            buf.writeByte(mode);
            buf.writeVarLong(stockTarget);
            buf.writeBoolean(patternEnabled);
        }

        private static OfferState decode(FriendlyByteBuf buf) {
            int index = buf.readVarInt();
            int mode = buf.readUnsignedByte();
            long stockTarget = buf.readVarLong();
            boolean pattern = buf.readBoolean();
            // Validation happens only here, not in the constructor, so one offer the sender builds
            // with a bad index, mode or stock target rejects the whole packet at the receiver.
            if (!ConfigValidation.validOfferValue(index) || !ConfigValidation.validMode(mode)
                    || !ConfigValidation.validStock(stockTarget)) {
                throw new DecoderException("Invalid per-offer configuration");
            }
            return new OfferState(index, mode, stockTarget, pattern);
        }
    }
}
