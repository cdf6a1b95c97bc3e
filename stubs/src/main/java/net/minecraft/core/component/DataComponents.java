// Stand-in for Minecraft's DataComponents: the vanilla component types the mod reads and writes.
package net.minecraft.core.component;

import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Only four of Minecraft's component types exist here, so a lookup of any other component id in
 * the data component registry comes back empty.
 */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA =
            register("custom_data", builder -> builder.persistent(CustomData.CODEC).networkSynchronized(CustomData.STREAM_CODEC));
    public static final DataComponentType<Component> CUSTOM_NAME =
            register("custom_name", builder -> builder.persistent(Component.CODEC));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS =
            register("enchantments", builder -> builder.persistent(ItemEnchantments.CODEC));
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS =
            register("stored_enchantments", builder -> builder.persistent(ItemEnchantments.CODEC));

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> setup) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name),
                setup.apply(DataComponentType.builder()).build());
    }
}
