// Stand-in for Minecraft's ItemStack: an item, a count and data components, with the NBT codec.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** Writes {id, count, components} and reads it back, looking the item up in BuiltInRegistries.ITEM. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (stack.isEmpty() || id == null) {
                return DataResult.error(() -> "Cannot encode stack " + stack);
            }
            Map<String, T> map = new LinkedHashMap<>();
            map.put("id", ops.createString(id.toString()));
            map.put("count", ops.createInt(stack.count));
            Map<String, T> components = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> entry : stack.components.entrySet()) {
                Identifier type = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
                DataResult<T> encoded = entry.getKey().codec() == null ? null : encodeComponent(ops, entry.getKey(), entry.getValue());
                if (encoded == null) continue;
                if (type == null || encoded.isError()) {
                    return DataResult.error(() -> "Cannot encode component " + type + " of " + stack + ": " + encoded);
                }
                components.put(type.toString(), encoded.getOrThrow());
            }
            if (!components.isEmpty()) {
                map.put("components", ops.createMap(components));
            }
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            Map<String, T> map = ops.getMap(input).result().orElse(null);
            if (map == null) return DataResult.error(() -> "Stack is not a map: " + input);
            String idText = ops.getStringValue(map.get("id")).result().orElse("");
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(idText));
            int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).map(Number::intValue).result().orElse(0) : 1;
            if (item == null || item == Items.AIR || count < 1 || count > 99) {
                return DataResult.error(() -> "Bad item '" + idText + "' or count " + count);
            }
            ItemStack stack = new ItemStack(item, count);
            Map<String, T> components = map.containsKey("components") ? ops.getMap(map.get("components")).result().orElse(null) : Map.of();
            if (components == null) return DataResult.error(() -> "Components are not a map");
            for (Map.Entry<String, T> entry : components.entrySet()) {
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.tryParse(entry.getKey()));
                DataResult<?> value = type == null || type.codec() == null ? null : type.codec().parse(ops, entry.getValue());
                if (value == null || value.isError()) {
                    return DataResult.error(() -> "Cannot read component " + entry.getKey() + ": " + value);
                }
                stack.components.put(type, value.getOrThrow());
            }
            return DataResult.success(stack);
        }

        @SuppressWarnings("unchecked")
        private <T, V> DataResult<T> encodeComponent(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
            return type.codec().encodeStart(ops, (V) value);
        }
    };

    private final @Nullable Item item;
    private int count;
    // Items here have no default components, so these are both the patch and the effective components.
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(@Nullable ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        return transmuteCopy(getItem(), count);
    }

    /** A copy on another item, keeping the count and every component. */
    public ItemStack transmuteCopy(ItemLike target) {
        return transmuteCopy(target, getCount());
    }

    public ItemStack transmuteCopy(ItemLike target, int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(target, count);
        copy.components.putAll(components);
        return copy;
    }

    /** Takes up to {@code amount} items off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets a component (null removes it) and returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    public DataComponentMap getComponents() {
        return new DataComponentMap(components);
    }

    public DataComponentPatch getComponentsPatch() {
        return new DataComponentPatch(components);
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.is(b.getItem()) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem() + (components.isEmpty() ? "" : " " + components);
    }
}
