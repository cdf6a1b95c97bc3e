// Stand-in for Minecraft's ItemEnchantments: enchantments and levels on a stack; saved by enchantment id.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());

    /** Reading needs a RegistryOps that can look up the enchantment registry. */
    public static final Codec<ItemEnchantments> CODEC = NbtOps.codec((ops, enchantments) -> {
        CompoundTag tag = new CompoundTag();
        enchantments.levels.forEach((holder, level) -> tag.putInt(holder.unwrapKey().orElseThrow().identifier().toString(), level));
        return tag;
    }, (ops, input) -> {
        // Casting throws ClassCastException when the ops are not RegistryOps, where Minecraft's
        // holder codec returns an error result instead.
        Registry<Enchantment> registry = ((RegistryOps<Tag>) ops).registries().lookupOrThrow(Registries.ENCHANTMENT);
        CompoundTag tag = (CompoundTag) input;
        Mutable result = new Mutable(EMPTY);
        for (String key : tag.keySet()) result.set(registry.get(Identifier.parse(key)).orElseThrow(), ((NumericTag) tag.get(key)).box().intValue());
        return result.toImmutable();
    });

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels) {
        this.levels = levels;
    }

    public Set<Holder<Enchantment>> keySet() {
        return levels.keySet();
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return levels.object2IntEntrySet();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments other && levels.equals(other.levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    @Override
    public String toString() {
        return "ItemEnchantments" + levels;
    }

    public static class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

        public Mutable(ItemEnchantments initial) {
            this.levels = new Object2IntLinkedOpenHashMap<>(initial.levels);
        }

        /** A level of zero or less removes the enchantment. */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) {
                levels.removeInt(enchantment);
            } else {
                // Levels above 255 are kept as given here, whereas Minecraft caps them at 255.
                levels.put(enchantment, level);
            }
        }

        public ItemEnchantments toImmutable() {
            return levels.isEmpty() ? EMPTY : new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(levels));
        }
    }
}
