// Stand-in for AE2's AEKey: an immutable key for a kind of resource stored in a grid.
package appeng.api.stacks;

import net.minecraft.resources.Identifier;

public abstract class AEKey {
    /** Registry id of the underlying resource. */
    public abstract Identifier getId();

    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();
}
