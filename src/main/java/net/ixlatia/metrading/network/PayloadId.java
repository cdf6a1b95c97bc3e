/*
 * Bundles what one payload kind needs for registration: an identifier built from a path via
 * METrading.id, the packet Type wrapping it, and a StreamCodec whose encoder calls the payload's
 * own write and whose decoder calls the supplied reader, the same reader read uses.
 */
package net.ixlatia.metrading.network;

import java.util.function.Function;

import net.ixlatia.metrading.METrading;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadId<T extends TradingPayload> {
    private final Identifier id;
    private final Function<FriendlyByteBuf, T> reader;
    private final CustomPacketPayload.Type<T> type;
    private final StreamCodec<FriendlyByteBuf, T> codec;

    private PayloadId(String path, Function<FriendlyByteBuf, T> reader) {
        this.id = METrading.id(path);
        this.reader = reader;
        this.type = new CustomPacketPayload.Type<>(id);
        this.codec = StreamCodec.of(
                (buffer, payload) -> payload.write(buffer),
                reader::apply);
    }

    /**
     * Package-private, so identifiers are created only inside this package, such as the ID
     * constants of the payload records.
     */
    static <T extends TradingPayload> PayloadId<T> of(String path, Function<FriendlyByteBuf, T> reader) {
        return new PayloadId<>(path, reader);
    }

    public Identifier id() {
        return id;
    }

    public T read(FriendlyByteBuf buf) {
        return reader.apply(buf);
    }

    public CustomPacketPayload.Type<T> type() {
        return type;
    }

    public StreamCodec<FriendlyByteBuf, T> codec() {
        return codec;
    }
}
