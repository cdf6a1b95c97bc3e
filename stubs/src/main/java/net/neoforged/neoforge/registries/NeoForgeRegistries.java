// Stand-in for NeoForge's NeoForgeRegistries: the registries NeoForge adds, and their keys.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.common.crafting.IngredientType;

public final class NeoForgeRegistries {
    /** Listed in BuiltInRegistries.REGISTRY once this class is initialised. */
    public static final Registry<IngredientType<?>> INGREDIENT_TYPES = create(Keys.INGREDIENT_TYPES);

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        Registry<T> registry = new Registry<>(key);
        ((Registry) BuiltInRegistries.REGISTRY).register(
                ResourceKey.create((ResourceKey) BuiltInRegistries.REGISTRY.key(), key.identifier()), registry);
        return registry;
    }

    public static final class Keys {
        public static final ResourceKey<Registry<IngredientType<?>>> INGREDIENT_TYPES =
                ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "ingredient_type"));
    }
}
