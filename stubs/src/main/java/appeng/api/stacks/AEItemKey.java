// Stand-in for AE2's AEItemKey: an item plus its data components, without a count.
package appeng.api.stacks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public final class AEItemKey extends AEKey {
    /** Count 1; never handed out, only copies. */
    private final ItemStack template;

    private AEItemKey(ItemStack template) {
        this.template = template;
    }

    /** Null for an empty stack. */
    public static @Nullable AEItemKey of(ItemStack stack) {
        return stack == null || stack.isEmpty() ? null : new AEItemKey(stack.copyWithCount(1));
    }

    public static AEItemKey of(ItemLike item) {
        return new AEItemKey(new ItemStack(item));
    }

    public Item getItem() {
        return template.getItem();
    }

    public ItemStack toStack() {
        return template.copy();
    }

    @Override
    public Identifier getId() {
        return BuiltInRegistries.ITEM.getKey(getItem());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AEItemKey key && ItemStack.isSameItemSameComponents(template, key.template);
    }

    @Override
    public int hashCode() {
        // Components are left out of the hash; equal keys still share the item.
        return getItem().hashCode();
    }
}
