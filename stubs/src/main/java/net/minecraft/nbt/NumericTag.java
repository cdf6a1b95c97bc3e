// Stand-in for Minecraft's NumericTag: the number-valued NBT tags.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}
