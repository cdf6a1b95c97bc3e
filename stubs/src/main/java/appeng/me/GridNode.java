// Stand-in for AE2's grid node implementation: a created node placed in a level, member of one grid.
package appeng.me;

import java.util.UUID;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class GridNode implements IGridNode {
    private final ManagedGridNode<?> managed;
    private final Level level;
    private final @Nullable BlockPos pos;
    private Grid grid;

    GridNode(ManagedGridNode<?> managed, Level level, @Nullable BlockPos pos) {
        this.managed = managed;
        this.level = level;
        this.pos = pos;
        // A new node starts alone in its own grid.
        this.grid = new Grid();
        this.grid.add(this);
    }

    void destroy() {
        grid.remove(this);
    }

    public Level getLevel() {
        return level;
    }

    public @Nullable BlockPos getPos() {
        return pos;
    }

    public Object getOwner() {
        return managed.owner();
    }

    public <T> @Nullable T getService(Class<T> serviceClass) {
        return managed.service(serviceClass);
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
        return managed.owningPlayer();
    }
}
