// Stand-in for AE2's grid implementation: the set of joined nodes and the services they share.
package appeng.me;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import appeng.api.networking.IGrid;
import appeng.api.networking.storage.IStorageService;
import appeng.api.storage.MEStorage;

public final class Grid implements IGrid, IStorageService {
    private final Set<GridNode> nodes = new LinkedHashSet<>();
    /** Stores nothing until storage from drives is joined to the grid. */
    private final MEStorage inventory = new MEStorage() {};

    void add(GridNode node) {
        nodes.add(node);
    }

    void remove(GridNode node) {
        nodes.remove(node);
    }

    public Set<GridNode> nodes() {
        return Collections.unmodifiableSet(nodes);
    }

    /** No node supplies energy yet, so a grid is never powered. */
    public boolean isPowered() {
        return false;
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
