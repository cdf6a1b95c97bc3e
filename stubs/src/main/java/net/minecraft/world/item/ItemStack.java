// Stand-in for Minecraft's ItemStack: an item, a count and data components, with the NBT codec.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** Writes {id, count, components} and reads it back, looking the item up in BuiltInRegistries.ITEM. */
    public static final Codec<ItemStack> CODEC = NbtOps.codec((ops, stack) -> {
        if (stack.isEmpty()) throw new IllegalArgumentException("Cannot encode an empty stack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        tag.putInt("count", stack.count);
        CompoundTag components = new CompoundTag();
        stack.components.forEach((type, value) -> {
            if (type.codec() != null) components.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), encode(ops, type, value));
        });
        if (!components.isEmpty()) tag.put("components", components);
        return tag;
    }, (ops, input) -> {
        // In this stub the input must be a CompoundTag and the ops work on NBT, unlike Minecraft's
        // ItemStack codec, which works with any DynamicOps such as JSON.
        CompoundTag tag = (CompoundTag) input;
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(tag.getStringOr("id", "")));
        int count = tag.getIntOr("count", 1);
        if (item == null || item == Items.AIR || count < 1 || count > 99) throw new IllegalArgumentException("Bad stack " + tag);
        ItemStack stack = new ItemStack(item, count);
        CompoundTag components = tag.getCompoundOrEmpty("components");
        for (String key : components.keySet()) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.tryParse(key));
            stack.components.put(type, type.codec().parse(ops, components.get(key)).getOrThrow());
        }
        return stack;
    });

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
        return item == null || item == Items.AIR || count <= 0;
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

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        // Here the limit comes from the item's field, so a MAX_STACK_SIZE component on the stack
        // does not change it, unlike Minecraft, which reads that component.
        return getItem().maxStackSize;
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
        return new DataComponentMap(Map.copyOf(components));
    }

    public DataComponentPatch getComponentsPatch() {
        return new DataComponentPatch(Map.copyOf(components));
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.is(b.getItem()) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    @SuppressWarnings("unchecked")
    private static <V> Tag encode(DynamicOps<Tag> ops, DataComponentType<V> type, Object value) {
        return type.codec().encodeStart(ops, (V) value).getOrThrow();
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem() + (components.isEmpty() ? "" : " " + components);
    }
}
