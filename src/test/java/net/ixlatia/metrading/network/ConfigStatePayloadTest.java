package net.ixlatia.metrading.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class ConfigStatePayloadTest {
    private static ConfigStatePayload sample() {
        ConfigStatePayload.OfferState offer = new ConfigStatePayload.OfferState(0, "1 Emerald", "", "1 Bread",
                new ConfigStatePayload.ItemDisplay("minecraft:emerald", 1), ConfigStatePayload.ItemDisplay.EMPTY,
                new ConfigStatePayload.ItemDisplay("minecraft:bread", 1), false, 3, 12);
        ConfigStatePayload.SlotState slot = new ConfigStatePayload.SlotState(0, true, "minecraft:farmer", 0, 1,
                true, 2, false, "Villager housed", List.of(offer));
        return new ConfigStatePayload(UUID.randomUUID(), new BlockPos(4, -60, 9), true, false, true, 1, 64L,
                true, "Ready", "ok", List.of(slot));
    }

    @Test
    void writtenPayloadReadsBackUnchanged() {
        ConfigStatePayload payload = sample();
        ByteBuf bytes = Unpooled.buffer();
        FriendlyByteBuf buf = new FriendlyByteBuf(bytes);
        payload.write(buf);
        assertEquals(payload, ConfigStatePayload.read(buf));
        assertEquals(0, bytes.readableBytes());
    }

    @Test
    void corruptSlotCountIsRejected() {
        ByteBuf bytes = Unpooled.buffer();
        FriendlyByteBuf buf = new FriendlyByteBuf(bytes);
        ConfigStatePayload.denied(UUID.randomUUID(), BlockPos.ZERO, "no").write(buf);
        // A denial has no slots, so its last byte is the slot count; 7 is past the limit of 6.
        bytes.writerIndex(bytes.writerIndex() - 1);
        buf.writeVarInt(7);
        assertThrows(DecoderException.class, () -> ConfigStatePayload.read(buf));
    }
}
