// Stand-in for Minecraft's TooltipFlag: how a tooltip is shown (here only the normal way).
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new TooltipFlag() {};
}
