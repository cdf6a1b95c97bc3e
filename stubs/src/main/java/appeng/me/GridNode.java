// Stand-in for AE2's grid node implementation: a created node placed in a level, member of one grid.
package appeng.me;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import appeng.api.AECapabilities;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class GridNode implements IGridNode {
    private final ManagedGridNode<?> managed;
    private final Set<GridNode> neighbours = new HashSet<>();
    private Grid grid = new Grid();

    GridNode(ManagedGridNode<?> managed, Level level, @Nullable BlockPos pos) {
        this.managed = managed;
        grid.add(this);
        if (pos == null) return;
        // The node connects to the adjacent hosts' nodes, joining their grids.
        for (Direction side : Direction.values()) {
            IInWorldGridNodeHost host = AECapabilities.IN_WORLD_GRID_NODE_HOST.getCapability(level, pos.relative(side), side.getOpposite());
            if (host != null && host.getGridNode(side.getOpposite()) instanceof GridNode other && other != this) {
                neighbours.add(other);
                other.neighbours.add(this);
                other.spread(grid, other.grid);
            }
        }
    }

    /** Moves this node and every node connected to it through grid from into grid to. */
    private void spread(Grid to, Grid from) {
        if (grid != from || from == to) return;
        grid.remove(this);
        grid = to;
        to.add(this);
        for (GridNode neighbour : neighbours) neighbour.spread(to, from);
    }

    void destroy() {
        grid.remove(this);
        for (GridNode neighbour : neighbours) neighbour.neighbours.remove(this);
        // The nodes left behind may have fallen apart: each connected part gets its own grid.
        for (GridNode neighbour : neighbours) {
            if (neighbour.grid == grid) neighbour.spread(new Grid(), grid);
        }
        neighbours.clear();
    }

    public Object getOwner() {
        return managed.owner;
    }

    @Override
    public IGrid getGrid() {
        return grid;
    }

    @Override
    public boolean isActive() {
        return grid.isPowered();
    }

    @Override
    public @Nullable UUID getOwningPlayerProfileId() {
        return managed.owningPlayer;
    }
}
