// Stand-in for Minecraft's InteractionResult: the outcome of using an item or a block.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    FAIL,
    PASS,
    /** From a block's item use: go on with the block's empty-hand use. */
    TRY_WITH_EMPTY_HAND;

    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
