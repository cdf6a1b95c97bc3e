// Stand-in for Minecraft's Enchantment: an enchantment's name and highest level.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

public record Enchantment(Component description, int maxLevel) {
    /** The name, followed by the level unless the enchantment has a single level I. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        Component name = enchantment.value().description().copy();
        if (level != 1 || enchantment.value().maxLevel() != 1) {
            name.append(Component.literal(" ")).append(Component.translatable("enchantment.level." + level));
        }
        return name;
    }
}
