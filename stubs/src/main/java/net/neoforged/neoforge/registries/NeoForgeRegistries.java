// Stand-in for NeoForge's NeoForgeRegistries: the registries NeoForge adds, and their keys.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.common.crafting.IngredientType;

public final class NeoForgeRegistries {
    /** Listed in BuiltInRegistries.REGISTRY once this class is initialised. */
    public static final Registry<IngredientType<?>> INGREDIENT_TYPES =
            Registry.register(BuiltInRegistries.REGISTRY, Keys.INGREDIENT_TYPES.identifier(), new Registry<>(Keys.INGREDIENT_TYPES));

    public static final class Keys {
        public static final ResourceKey<Registry<IngredientType<?>>> INGREDIENT_TYPES =
                ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "ingredient_type"));
    }
}
