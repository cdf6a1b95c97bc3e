// Stand-in for AE2's IPatternDetails: a decoded crafting or processing pattern.
package appeng.api.crafting;

import java.util.List;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface IPatternDetails {
    /** The encoded pattern item this pattern was decoded from. */
    AEItemKey getDefinition();

    IInput[] getInputs();

    List<GenericStack> getOutputs();

    default boolean supportsPushInputsToExternalInventory() {
        return true;
    }

    /** One input slot: any of the possible inputs, times the multiplier, is needed per craft. */
    interface IInput {
        GenericStack[] getPossibleInputs();

        long getMultiplier();

        boolean isValid(AEKey input, Level level);

        /** What is left over after the input was used, or null when nothing is. */
        @Nullable AEKey getRemainingKey(AEKey template);
    }
}
