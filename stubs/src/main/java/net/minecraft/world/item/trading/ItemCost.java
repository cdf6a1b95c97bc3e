// Stand-in for Minecraft's ItemCost: the item and count a trade asks for.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public record ItemCost(Item item, int count) {
    public static final Codec<ItemCost> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemCost input) {
            Identifier id = BuiltInRegistries.ITEM.getKey(input.item);
            if (id == null) return DataResult.error(() -> "Unregistered item " + input.item);
            Map<String, T> map = new LinkedHashMap<>();
            map.put("id", ops.createString(id.toString()));
            map.put("count", ops.createInt(input.count));
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<ItemCost> parse(DynamicOps<T> ops, T input) {
            Map<String, T> map = ops.getMap(input).result().orElse(Map.of());
            Item item = BuiltInRegistries.ITEM.getValue(ops.getStringValue(map.get("id")).result().map(Identifier::tryParse).orElse(null));
            int count = ops.getNumberValue(map.get("count")).result().orElse(0).intValue();
            return item == null || item == Items.AIR || count < 1
                    ? DataResult.error(() -> "Bad item cost " + input) : DataResult.success(new ItemCost(item, count));
        }
    };

    public ItemStack itemStack() {
        return new ItemStack(item, count);
    }

    /** Whether the stack is of the asked item; the count is checked by the trade. */
    public boolean test(ItemStack stack) {
        return stack.is(item);
    }
}
