// Stand-in for Minecraft's ItemEnchantments: enchantments and levels on a stack; saved by enchantment id.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());

    /** Reading needs a RegistryOps that can look up the enchantment registry. */
    public static final Codec<ItemEnchantments> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemEnchantments input) {
            Map<String, T> map = new LinkedHashMap<>();
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : input.entrySet()) {
                Optional<ResourceKey<Enchantment>> key = entry.getKey().unwrapKey();
                if (key.isEmpty()) {
                    return DataResult.error(() -> "Unregistered enchantment " + entry.getKey());
                }
                map.put(key.get().identifier().toString(), ops.createInt(entry.getIntValue()));
            }
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<ItemEnchantments> parse(DynamicOps<T> ops, T input) {
            Optional<Registry<Enchantment>> registry = ops instanceof RegistryOps<T> registryOps
                    ? registryOps.registries().lookup(Registries.ENCHANTMENT) : Optional.empty();
            Mutable result = new Mutable(EMPTY);
            try {
                for (Map.Entry<String, T> entry : ops.getMap(input).getOrThrow().entrySet()) {
                    Holder<Enchantment> holder = registry.flatMap(r -> r.get(Identifier.parse(entry.getKey())))
                            .orElseThrow(() -> new IllegalStateException("Unknown enchantment " + entry.getKey()));
                    result.set(holder, ops.getNumberValue(entry.getValue()).getOrThrow().intValue());
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                return DataResult.error(e::getMessage);
            }
            return DataResult.success(result.toImmutable());
        }
    };

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels) {
        this.levels = levels;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getInt(enchantment);
    }

    public Set<Holder<Enchantment>> keySet() {
        return Collections.unmodifiableSet(levels.keySet());
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Object2IntMaps.unmodifiable(levels).object2IntEntrySet();
    }

    public boolean isEmpty() {
        return levels.isEmpty();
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
                levels.put(enchantment, level);
            }
        }

        public ItemEnchantments toImmutable() {
            return levels.isEmpty() ? EMPTY : new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(levels));
        }
    }
}
