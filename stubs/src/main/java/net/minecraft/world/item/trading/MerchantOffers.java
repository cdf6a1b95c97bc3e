// Stand-in for Minecraft's MerchantOffers: a villager's list of trades, with a list codec for saving.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;

import java.util.ArrayList;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public static final Codec<MerchantOffers> CODEC = NbtOps.codec((ops, offers) -> {
        ListTag list = new ListTag();
        offers.forEach(offer -> list.add(MerchantOffer.CODEC.encodeStart(ops, offer).getOrThrow()));
        return list;
    }, (ops, input) -> {
        MerchantOffers offers = new MerchantOffers();
        ((ListTag) input).forEach(offer -> offers.add(MerchantOffer.CODEC.parse(ops, offer).getOrThrow()));
        return offers;
    });
}
