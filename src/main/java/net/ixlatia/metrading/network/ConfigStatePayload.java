/*
 * Carries a snapshot of one configuration session from server to client: block position, validity
 * and capability flags, mode, stock target, two text lines and up to six slots, each holding
 * offers with item displays. The nested records mirror this layout, and each read/decode must take
 * fields in exactly the order the matching write/encode emits them. Text is cleaned and cut in the
 * constructors and again before writing. List lengths are capped on write and rejected on read
 * when over the cap, so both ends keep the same limits.
 */
package net.ixlatia.metrading.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

public record ConfigStatePayload(
        UUID sessionToken,
        BlockPos pos,
        boolean valid,
        boolean array,
        boolean patternCapable,
        int mode,
        long stockTarget,
        boolean networkOnline,
        String message,
        String diagnostics,
        List<SlotState> slots) implements TradingPayload {
    /**
     * Cap shared by write, which silently drops slots past it, and read, which rejects any larger
     * count.
     */
    private static final int MAX_SLOTS = 6;
    private static final int MAX_TEXT = 256;
    public static final PayloadId<ConfigStatePayload> ID = PayloadId.of("config_state", ConfigStatePayload::read);

    /**
     * Runs on every construction, decoded ones included: null text becomes empty, newlines become
     * spaces, text past 256 characters is cut, and slots becomes an unmodifiable copy (List.copyOf
     * throws on a null list or a null element).
     */
    public ConfigStatePayload {
        message = limit(message, MAX_TEXT);
        diagnostics = limit(diagnostics, MAX_TEXT);
        slots = List.copyOf(slots);
    }

    /**
     * Fields come off the buffer in the same order write puts them on; changing one method without
     * the other makes every later field misread.
     */
    public static ConfigStatePayload read(FriendlyByteBuf buf) {
        UUID token = buf.readUUID();
        BlockPos pos = buf.readBlockPos();
        boolean valid = buf.readBoolean();
        boolean array = buf.readBoolean();
        boolean pattern = buf.readBoolean();
        // Read unsigned, so the result is 0 to 255 whatever mode the sender held.
        int mode = buf.readUnsignedByte();
        long stock = buf.readVarLong();
        boolean online = buf.readBoolean();
        String message = buf.readUtf(MAX_TEXT);
        String diagnostics = buf.readUtf(MAX_TEXT);
        // The count is checked before the list is allocated, so a corrupt prefix fails with
        // DecoderException instead of sizing a huge list.
        int count = boundedCount(buf, MAX_SLOTS, "slot");
        List<SlotState> slots = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            slots.add(SlotState.decode(buf));
        }
        return new ConfigStatePayload(token, pos, valid, array, pattern, mode, stock, online, message,
                diagnostics, List.copyOf(slots));
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeUUID(sessionToken);
        buf.writeBlockPos(pos);
        buf.writeBoolean(valid);
        buf.writeBoolean(array);
        buf.writeBoolean(patternCapable);
        // writeByte keeps only the low 8 bits, so a mode of 300 arrives as 44; mode must stay
        // within 0 to 255 to round-trip.
        buf.writeByte(mode);
        buf.writeVarLong(stockTarget);
        buf.writeBoolean(networkOnline);
        // Cutting first keeps writeUtf from throwing on a string over its limit; the constructor
        // already applied the same limit.
        buf.writeUtf(limit(message, MAX_TEXT), MAX_TEXT);
        buf.writeUtf(limit(diagnostics, MAX_TEXT), MAX_TEXT);
        // Slots past six are dropped: a list of 8 writes count 6 and entries 0 to 5 only, which
        // keeps the count within what read accepts.
        int count = Math.min(MAX_SLOTS, slots.size());
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            slots.get(i).encode(buf);
        }
    }

    /**
     * Reply for a rejected session: all flags false, mode 0, stock target 1, no slots, the reason
     * as message and a fixed diagnostics line.
     */
    public static ConfigStatePayload denied(UUID token, BlockPos pos, String reason) {
        return new ConfigStatePayload(token, pos, false, false, false, 0, 1L, false,
                reason, "Configuration session rejected", List.of());
    }

    @Override
    public PayloadId<ConfigStatePayload> payloadId() {
        return ID;
    }

    /**
     * Reads a VarInt length prefix and accepts only 0 to max inclusive; a negative or larger value
     * aborts decoding of the whole packet.
     */
    private static int boundedCount(FriendlyByteBuf buf, int max, String what) {
        int count = buf.readVarInt();
        if (count < 0 || count > max) {
            throw new DecoderException("Invalid " + what + " count: " + count);
        }
        return count;
    }

    /**
     * Null yields an empty string; otherwise CR and LF become spaces so the text stays on one
     * line, then it is cut to max characters, e.g. a 300-character message keeps its first 256.
     */
    private static String limit(String value, int max) {
        if (value == null) {
            return "";
        }
        String safe = value.replace('\n', ' ').replace('\r', ' ');
        return safe.length() <= max ? safe : safe.substring(0, max);
    }

    /**
     * The offerCount component is sent as given and is separate from offers, whose sent length is
     * capped by ConfigValidation.MAX_TRANSMITTED_OFFERS.
     */
    public record SlotState(
            int index,
            boolean occupied,
            String professionId,
            int selectedOffer,
            int offerCount,
            boolean patternsEnabled,
            int pendingOutput,
            boolean unsafe,
            String diagnostics,
            List<OfferState> offers) {
        private static final int MAX_PROFESSION_ID = 96;

        public SlotState {
            professionId = ConfigStatePayload.limit(professionId, MAX_PROFESSION_ID);
            diagnostics = ConfigStatePayload.limit(diagnostics, MAX_TEXT);
            offers = List.copyOf(offers);
        }

        private void encode(FriendlyByteBuf buf) {
            buf.writeVarInt(index);
            buf.writeBoolean(occupied);
            buf.writeUtf(ConfigStatePayload.limit(professionId, MAX_PROFESSION_ID), MAX_PROFESSION_ID);
            buf.writeVarInt(selectedOffer);
            // This still refers to the offerCount component; the local of the same name declared
            // below shadows it only from that point on.
            buf.writeVarInt(offerCount);
            buf.writeBoolean(patternsEnabled);
            buf.writeVarInt(pendingOutput);
            buf.writeBoolean(unsafe);
            buf.writeUtf(ConfigStatePayload.limit(diagnostics, MAX_TEXT), MAX_TEXT);
            // Caps the sent offer list at MAX_TRANSMITTED_OFFERS, the same bound decode enforces
            // through boundedCount.
            int offerCount = Math.min(ConfigValidation.MAX_TRANSMITTED_OFFERS, offers.size());
            buf.writeVarInt(offerCount);
            for (int i = 0; i < offerCount; i++) {
                offers.get(i).encode(buf);
            }
        }

        private static SlotState decode(FriendlyByteBuf buf) {
            int index = buf.readVarInt();
            boolean occupied = buf.readBoolean();
            String professionId = buf.readUtf(MAX_PROFESSION_ID);
            int selectedOffer = buf.readVarInt();
            int offerCount = buf.readVarInt();
            boolean patternsEnabled = buf.readBoolean();
            int pendingOutput = buf.readVarInt();
            boolean unsafe = buf.readBoolean();
            String diagnostics = buf.readUtf(MAX_TEXT);
            int count = boundedCount(buf, ConfigValidation.MAX_TRANSMITTED_OFFERS, "offer");
            List<OfferState> offers = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                offers.add(OfferState.decode(buf));
            }
            return new SlotState(index, occupied, professionId, selectedOffer, offerCount, patternsEnabled,
                    pendingOutput, unsafe, diagnostics, List.copyOf(offers));
        }
    }

    public record OfferState(
            int index,
            String costA,
            String costB,
            String result,
            ItemDisplay costAItem,
            ItemDisplay costBItem,
            ItemDisplay resultItem,
            boolean outOfStock,
            int uses,
            int maxUses) {
        private static final int MAX_STACK_TEXT = 256;

        /**
         * Text is limited like the outer payload's, and null item displays become
         * ItemDisplay.EMPTY so encode never has a null to write.
         */
        public OfferState {
            costA = ConfigStatePayload.limit(costA, MAX_STACK_TEXT);
            costB = ConfigStatePayload.limit(costB, MAX_STACK_TEXT);
            result = ConfigStatePayload.limit(result, MAX_STACK_TEXT);
            costAItem = costAItem == null ? ItemDisplay.EMPTY : costAItem;
            costBItem = costBItem == null ? ItemDisplay.EMPTY : costBItem;
            resultItem = resultItem == null ? ItemDisplay.EMPTY : resultItem;
        }

        private void encode(FriendlyByteBuf buf) {
            buf.writeVarInt(index);
            buf.writeUtf(ConfigStatePayload.limit(costA, MAX_STACK_TEXT), MAX_STACK_TEXT);
            buf.writeUtf(ConfigStatePayload.limit(costB, MAX_STACK_TEXT), MAX_STACK_TEXT);
            buf.writeUtf(ConfigStatePayload.limit(result, MAX_STACK_TEXT), MAX_STACK_TEXT);
            costAItem.encode(buf);
            costBItem.encode(buf);
            resultItem.encode(buf);
            buf.writeBoolean(outOfStock);
            buf.writeVarInt(uses);
            buf.writeVarInt(maxUses);
        }

        private static OfferState decode(FriendlyByteBuf buf) {
            int index = buf.readVarInt();
            String costA = buf.readUtf(MAX_STACK_TEXT);
            String costB = buf.readUtf(MAX_STACK_TEXT);
            String result = buf.readUtf(MAX_STACK_TEXT);
            ItemDisplay costAItem = ItemDisplay.decode(buf);
            ItemDisplay costBItem = ItemDisplay.decode(buf);
            ItemDisplay resultItem = ItemDisplay.decode(buf);
            boolean outOfStock = buf.readBoolean();
            int uses = buf.readVarInt();
            int maxUses = buf.readVarInt();
            // These checks run only on decode: uses 5 with maxUses 3 throws, as does any negative
            // value or an index ConfigValidation.validOfferValue refuses, so the sender must keep
            // 0 <= uses <= maxUses or the receiver rejects the whole packet.
            if (!ConfigValidation.validOfferValue(index) || uses < 0 || maxUses < 0 || uses > maxUses) {
                throw new DecoderException("Invalid offer display state");
            }
            return new OfferState(index, costA, costB, result, costAItem, costBItem, resultItem,
                    outOfStock, uses, maxUses);
        }
    }

    public record ItemDisplay(String itemId, int count) {
        /**
         * Built through the same constructor, so ConfigValidation.validItemDisplay must accept an
         * empty id with count 0 or the class fails to initialise.
         */
        public static final ItemDisplay EMPTY = new ItemDisplay("", 0);
        private static final int MAX_ITEM_ID = 128;
        public static final int MAX_COUNT = 1_000_000_000;

        public ItemDisplay {
            itemId = ConfigStatePayload.limit(itemId, MAX_ITEM_ID);
            // An empty id means no item, so any count given with it is forced to 0 before
            // validation.
            if (itemId.isEmpty()) {
                count = 0;
            }
            if (!ConfigValidation.validItemDisplay(itemId, count)) {
                throw new IllegalArgumentException("Invalid item display: " + itemId + " x" + count);
            }
        }

        private void encode(FriendlyByteBuf buf) {
            buf.writeUtf(itemId, MAX_ITEM_ID);
            buf.writeVarInt(count);
        }

        private static ItemDisplay decode(FriendlyByteBuf buf) {
            String itemId = buf.readUtf(MAX_ITEM_ID);
            int count = buf.readVarInt();
            try {
                return new ItemDisplay(itemId, count);
            } catch (IllegalArgumentException exception) {
                throw new DecoderException("Invalid item display", exception);
            }
        }
    }
}
