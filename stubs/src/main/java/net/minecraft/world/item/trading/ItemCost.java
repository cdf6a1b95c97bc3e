// Stand-in for Minecraft's ItemCost: the item and count a trade asks for.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public record ItemCost(Item item, int count) {
    public static final Codec<ItemCost> CODEC = NbtOps.codec((ops, cost) -> {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(cost.item).toString());
        tag.putInt("count", cost.count);
        return tag;
    }, (ops, input) -> {
        CompoundTag tag = (CompoundTag) input;
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(tag.getStringOr("id", "")));
        int count = tag.getIntOr("count", 0);
        if (item == null || item == Items.AIR || count < 1) throw new IllegalArgumentException("Bad item cost " + tag);
        return new ItemCost(item, count);
    });

    public ItemStack itemStack() {
        return new ItemStack(item, count);
    }

    /** Whether the stack is of the asked item; the count is checked by the trade. */
    public boolean test(ItemStack stack) {
        return stack.is(item);
    }
}
