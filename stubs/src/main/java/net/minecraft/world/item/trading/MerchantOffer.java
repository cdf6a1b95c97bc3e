// Stand-in for Minecraft's MerchantOffer: one villager trade with its costs, result and use counter.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    /** Saves costs, result, uses, max uses, xp and price multiplier. */
    public static final Codec<MerchantOffer> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, MerchantOffer offer) {
            Map<String, T> map = new LinkedHashMap<>();
            try {
                map.put("buy", ItemCost.CODEC.encodeStart(ops, offer.costA).getOrThrow());
                offer.costB.ifPresent(b -> map.put("buyB", ItemCost.CODEC.encodeStart(ops, b).getOrThrow()));
                map.put("sell", ItemStack.CODEC.encodeStart(ops, offer.result).getOrThrow());
            } catch (IllegalStateException e) {
                return DataResult.error(e::getMessage);
            }
            map.put("uses", ops.createInt(offer.uses));
            map.put("maxUses", ops.createInt(offer.maxUses));
            map.put("xp", ops.createInt(offer.xp));
            map.put("priceMultiplier", ops.createFloat(offer.priceMultiplier));
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<MerchantOffer> parse(DynamicOps<T> ops, T input) {
            try {
                Map<String, T> map = ops.getMap(input).getOrThrow();
                MerchantOffer offer = new MerchantOffer(ItemCost.CODEC.parse(ops, map.get("buy")).getOrThrow(),
                        map.containsKey("buyB") ? Optional.of(ItemCost.CODEC.parse(ops, map.get("buyB")).getOrThrow()) : Optional.empty(),
                        ItemStack.CODEC.parse(ops, map.get("sell")).getOrThrow(), ops.getNumberValue(map.get("maxUses")).getOrThrow().intValue(),
                        ops.getNumberValue(map.get("xp")).getOrThrow().intValue(), ops.getNumberValue(map.get("priceMultiplier")).getOrThrow().floatValue());
                offer.uses = ops.getNumberValue(map.get("uses")).getOrThrow().intValue();
                return DataResult.success(offer);
            } catch (IllegalStateException e) {
                return DataResult.error(() -> "Bad merchant offer: " + e.getMessage());
            }
        }
    };

    private final ItemCost costA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;
    private int uses;

    public MerchantOffer(ItemCost costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemCost getItemCostA() {
        return costA;
    }

    public Optional<ItemCost> getItemCostB() {
        return costB;
    }

    public ItemStack getCostA() {
        return costA.itemStack();
    }

    public ItemStack getCostB() {
        return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY);
    }

    /** The offer's own result stack; use {@link #assemble()} for a copy to hand out. */
    public ItemStack getResult() {
        return result;
    }

    public ItemStack assemble() {
        return result.copy();
    }

    public int getUses() {
        return uses;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    public void increaseUses() {
        uses++;
    }

    public void resetUses() {
        uses = 0;
    }

    public MerchantOffer copy() {
        MerchantOffer copy = new MerchantOffer(costA, costB, result.copy(), maxUses, xp, priceMultiplier);
        copy.uses = uses;
        return copy;
    }

    @Override
    public String toString() {
        return "MerchantOffer{" + costA + costB.map(b -> " + " + b).orElse("") + " -> " + result + ", uses " + uses + "/" + maxUses + "}";
    }
}
