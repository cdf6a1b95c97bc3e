// Stand-in for AE2's IGridNode: one node of a grid, owned by a machine.
package appeng.api.networking;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface IGridNode {
    IGrid getGrid();

    /** Whether the node's grid is powered and the node can work. */
    boolean isActive();

    @Nullable UUID getOwningPlayerProfileId();
}
