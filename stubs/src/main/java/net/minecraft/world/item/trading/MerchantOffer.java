// Stand-in for Minecraft's MerchantOffer: one villager trade with its costs, result and use counter.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    public static final Codec<MerchantOffer> CODEC = NbtOps.codec((ops, offer) -> {
        // Only these fields are written in this stub; Minecraft also saves rewardExp, specialPrice
        // and demand.
        CompoundTag tag = new CompoundTag();
        tag.put("buy", ItemCost.CODEC.encodeStart(ops, offer.costA).getOrThrow());
        offer.costB.ifPresent(b -> tag.put("buyB", ItemCost.CODEC.encodeStart(ops, b).getOrThrow()));
        tag.put("sell", ItemStack.CODEC.encodeStart(ops, offer.result).getOrThrow());
        tag.putInt("uses", offer.uses);
        tag.putInt("maxUses", offer.maxUses);
        tag.putInt("xp", offer.xp);
        tag.putFloat("priceMultiplier", offer.priceMultiplier);
        return tag;
    }, (ops, input) -> {
        CompoundTag tag = (CompoundTag) input;
        MerchantOffer offer = new MerchantOffer(ItemCost.CODEC.parse(ops, tag.get("buy")).getOrThrow(),
                Optional.ofNullable(tag.get("buyB")).map(b -> ItemCost.CODEC.parse(ops, b).getOrThrow()),
                ItemStack.CODEC.parse(ops, tag.get("sell")).getOrThrow(), tag.getIntOr("maxUses", 0),
                tag.getIntOr("xp", 0), tag.getFloatOr("priceMultiplier", 0.0F));
        offer.uses = tag.getIntOr("uses", 0);
        return offer;
    });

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
        // Always the base count here, whereas Minecraft's getCostA adds demand and special-price
        // adjustments, clamped between 1 and the item's stack size.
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
}
