// Stand-in for Minecraft's MerchantOffers: a villager's list of trades, with a list codec for saving.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public static final Codec<MerchantOffers> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, MerchantOffers offers) {
            List<T> encoded = new ArrayList<>();
            for (MerchantOffer offer : offers) {
                DataResult<T> one = MerchantOffer.CODEC.encodeStart(ops, offer);
                if (one.isError()) return one;
                encoded.add(one.getOrThrow());
            }
            return DataResult.success(ops.createList(encoded));
        }

        @Override
        public <T> DataResult<MerchantOffers> parse(DynamicOps<T> ops, T input) {
            try {
                MerchantOffers offers = new MerchantOffers();
                for (T element : ops.getList(input).getOrThrow()) {
                    offers.add(MerchantOffer.CODEC.parse(ops, element).getOrThrow());
                }
                return DataResult.success(offers);
            } catch (IllegalStateException e) {
                return DataResult.error(e::getMessage);
            }
        }
    };

    public MerchantOffers copy() {
        MerchantOffers copy = new MerchantOffers();
        for (MerchantOffer offer : this) {
            copy.add(offer.copy());
        }
        return copy;
    }
}
