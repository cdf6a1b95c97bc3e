// Stand-in for Minecraft's NumericTag and its byte, int, long, float and double tags: a number and its tag type.
package net.minecraft.nbt;

public record NumericTag(byte getId, Number box) implements Tag {
    @Override
    public NumericTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(box);
    }
}
