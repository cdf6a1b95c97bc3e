/*
 * Checks the config payload codecs by writing each payload to a FriendlyByteBuf over an unpooled
 * Netty buffer and reading it back from the same buffer. A full state payload must come back equal
 * and leave no bytes unread. Corrupt or out-of-range values must make read throw DecoderException:
 * too many slots, an offer used more times than allowed, a bad mode, a stock of 0, or an offer
 * index past 1023. Long text is flattened and cut. Action ids outside the known set come back as
 * null, and the offer action id wraps as a single byte. roundTrip() does not check for leftover
 * bytes.
 */
package net.ixlatia.metrading.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.UUID;

import net.ixlatia.metrading.core.AutomationMode;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class ConfigStatePayloadTest {
    private static ConfigStatePayload sample() {
        // 3 uses of at most 12, which stays valid. The second cost is shown as ItemDisplay.EMPTY.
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
        // The whole payload is compared, including its nested slot and offer lists.
        assertEquals(payload, ConfigStatePayload.read(buf));
        // Nothing is left unread, so the reader consumed exactly what the writer produced.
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

    private static <T> T roundTrip(TradingPayload payload, java.util.function.Function<FriendlyByteBuf, T> reader) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        payload.write(buf);
        return reader.apply(buf);
    }

    @Test
    void decodingRejectsValuesOutsideTheirBounds() {
        // An offer used more often than it may be is corrupt.
        ConfigStatePayload.OfferState overused = new ConfigStatePayload.OfferState(0, "a", "", "b",
                null, null, null, false, 13, 12);
        ConfigStatePayload.SlotState slot = new ConfigStatePayload.SlotState(0, true, "minecraft:farmer", 0, 1,
                false, 0, false, "", List.of(overused));
        ConfigStatePayload state = new ConfigStatePayload(UUID.randomUUID(), BlockPos.ZERO, true, false, false, 0,
                1L, false, "", "", List.of(slot));
        assertThrows(DecoderException.class, () -> roundTrip(state, ConfigStatePayload::read));
        // Item displays must be namespaced lowercase ids.
        assertThrows(IllegalArgumentException.class, () -> new ConfigStatePayload.ItemDisplay("Emerald", 1));
        // Per-offer settings: a mode past the last, a stock of 0 and an offer index past 1023.
        for (OfferConfigStatePayload.OfferState bad : List.of(
                new OfferConfigStatePayload.OfferState(0, AutomationMode.values().length, 64L, false),
                new OfferConfigStatePayload.OfferState(0, 0, 0L, false),
                new OfferConfigStatePayload.OfferState(1024, 0, 64L, false))) {
            OfferConfigStatePayload offers = new OfferConfigStatePayload(UUID.randomUUID(), BlockPos.ZERO,
                    List.of(new OfferConfigStatePayload.SlotState(0, List.of(bad))));
            assertThrows(DecoderException.class, () -> roundTrip(offers, OfferConfigStatePayload::read));
        }
        // Text is kept to one line of at most 256 characters, so it always fits the reader's limit.
        ConfigStatePayload longText = new ConfigStatePayload(UUID.randomUUID(), BlockPos.ZERO, true, false, false,
                0, 1L, false, "x\n".repeat(200), "", List.of());
        // 200 copies of "x\n" make 400 characters. Each newline becomes a space, and cutting the
        // result to 256 characters leaves 128 copies of "x ".
        assertEquals("x ".repeat(128), roundTrip(longText, ConfigStatePayload::read).message());
    }

    @Test
    void actionIdsOutsideTheClosedSetsAreUnknown() {
        ConfigUpdatePayload update = roundTrip(new ConfigUpdatePayload(UUID.randomUUID(), BlockPos.ZERO,
                ConfigAction.values().length, 0, 0L), ConfigUpdatePayload::read);
        assertNull(update.action());
        // The id travels as one byte, so 256 + 1 arrives as SET_MODE.
        OfferConfigUpdatePayload offer = roundTrip(new OfferConfigUpdatePayload(UUID.randomUUID(), BlockPos.ZERO,
                257, 0, 3, 1L), OfferConfigUpdatePayload::read);
        // 257 mod 256 is 1, which this assertion shows is the id of SET_MODE.
        assertEquals(OfferConfigAction.SET_MODE, offer.action());
        // The offer index still reads back as 3, so the wrapped id does not shift the fields after
        // it.
        assertEquals(3, offer.offer());
        // No offer action has id 4.
        assertNull(OfferConfigAction.byId(4));
    }
}
