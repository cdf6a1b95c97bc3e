// Stand-in for AE2's networked block entities (energy cell, drive): a grid node host joining its neighbours' grid.
package appeng.blockentity.grid;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Unlike AE2's networked block entities, this stub neither saves nor loads its grid node's data
 * with the block entity.
 */
public class AENetworkedBlockEntity extends BlockEntity implements IInWorldGridNodeHost {
    private final IManagedGridNode node = GridHelper.createManagedNode(this, (owner, node) -> owner.setChanged());

    public AENetworkedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public @Nullable IGridNode getGridNode(@Nullable Direction dir) {
        return node.getNode();
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        GridHelper.onFirstTick(this, host -> host.node.create(host.level, host.worldPosition));
    }

    @Override
    public void setRemoved() {
        node.destroy();
        super.setRemoved();
    }
}
