// Stand-in for Minecraft's Item: an item type with its properties and the use/tooltip hooks subclasses override.
package net.minecraft.world.item;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public class Item implements ItemLike {
    // Read by ItemStack.
    final int maxStackSize;
    private final String descriptionId;

    public Item(Properties properties) {
        ResourceKey<Item> id = Objects.requireNonNull(properties.id, "Item id not set");
        this.maxStackSize = properties.maxStackSize;
        this.descriptionId = (properties.blockDescriptionPrefix ? "block." : "item.")
                + id.identifier().getNamespace() + "." + id.identifier().getPath().replace('/', '.');
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** The registry's holder for this item; the item must be registered. */
    public Holder.Reference<Item> builtInRegistryHolder() {
        // Here the holder is looked up in the registry and the call throws for an item that is not
        // registered, unlike Minecraft, which creates the item's holder in Item's constructor.
        return BuiltInRegistries.ITEM.get(BuiltInRegistries.ITEM.getKey(this)).orElseThrow();
    }

    public Component getName() {
        return Component.translatable(descriptionId);
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        @Nullable HolderLookup.Provider registries();
    }

    public static class Properties {
        private @Nullable ResourceKey<Item> id;
        private int maxStackSize = 64;
        private boolean blockDescriptionPrefix;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** The item's name key starts with "block." instead of "item.". */
        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }
    }
}
