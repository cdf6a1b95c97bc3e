// Stand-in for AE2's ICraftingProvider: a grid service offering patterns and accepting pushed inputs.
package appeng.api.networking.crafting;

import java.util.List;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IManagedGridNode;
import appeng.api.stacks.KeyCounter;

public interface ICraftingProvider {
    List<IPatternDetails> getAvailablePatterns();

    /** Takes the inputs out of the holders when the push is accepted. */
    boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder);

    boolean isBusy();

    /** Tells the node's grid that the provider's patterns changed. */
    static void requestUpdate(IManagedGridNode managedNode) {
        // Grids keep no list of patterns of their own here, so there is nothing to refresh.
    }
}
