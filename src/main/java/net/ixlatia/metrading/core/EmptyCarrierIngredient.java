/*
 * Stateless singleton recipe ingredient matching VILLAGER_CARRIER stacks without VILLAGER_DATA;
 * its unit codec serializes no fields.
 */
package net.ixlatia.metrading.core;

import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;
import net.neoforged.neoforge.common.crafting.IngredientType;

import org.jetbrains.annotations.Nullable;

public final class EmptyCarrierIngredient implements ICustomIngredient {
    public static final EmptyCarrierIngredient INSTANCE = new EmptyCarrierIngredient();
    public static final MapCodec<EmptyCarrierIngredient> CODEC = MapCodec.unit(INSTANCE);

    private EmptyCarrierIngredient() {}

    @Override
    public boolean test(@Nullable ItemStack stack) {
        // Null never matches, and a carrier still holding VILLAGER_DATA is rejected, so only empty
        // carriers pass.
        return stack != null
                && stack.is(ModContent.VILLAGER_CARRIER.get())
                && !stack.has(ModContent.VILLAGER_DATA.get());
    }

    @Override
    public Stream<ItemStack> getItems() {
        return Stream.of(new ItemStack(ModContent.VILLAGER_CARRIER.get()));
    }

    @Override
    public boolean isSimple() {
        // Not simple, so matching must call test and its component check rather than compare item
        // type alone.
        return false;
    }

    @Override
    public IngredientType<?> getType() {
        return (IngredientType<?>) ModContent.EMPTY_CARRIER_INGREDIENT.get();
    }
}
