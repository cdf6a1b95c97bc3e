// Stand-in for AE2's grid implementation: the set of joined nodes and the services they share.
package appeng.me;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class Grid implements IGrid, IStorageService {
    private final Set<GridNode> nodes = new LinkedHashSet<>();
    /** The cells of every drive in the grid, filled and emptied one after the other. */
    private final MEStorage inventory = new MEStorage() {
        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            long done = 0L;
            // Each insertion and extraction goes through the cells in node order and then in the
            // order of each drive's cells, whereas AE2's storage service orders storage by
            // priority, which this stub does not do.
            for (MEStorage cell : cells()) done += cell.insert(what, amount - done, mode, source);
            return done;
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            long done = 0L;
            for (MEStorage cell : cells()) done += cell.extract(what, amount - done, mode, source);
            return done;
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            for (MEStorage cell : cells()) cell.getAvailableStacks(out);
        }
    };

    void add(GridNode node) {
        nodes.add(node);
    }

    void remove(GridNode node) {
        nodes.remove(node);
    }

    private List<MEStorage> cells() {
        return nodes.stream().flatMap(node -> node.getOwner() instanceof DriveBlockEntity drive ? drive.cells().stream() : Stream.empty()).toList();
    }

    /** A creative energy cell in the grid powers it without end. */
    public boolean isPowered() {
        return nodes.stream().anyMatch(node -> node.getOwner() instanceof BlockEntity host
                && host.getBlockState().is(AEBlocks.CREATIVE_ENERGY_CELL.block()));
    }

    @Override
    public IStorageService getStorageService() {
        return this;
    }

    @Override
    public MEStorage getInventory() {
        return inventory;
    }
}
