// Stand-in for AE2's IGridNodeListener: callbacks from a managed node to its owner.
package appeng.api.networking;

@FunctionalInterface
public interface IGridNodeListener<T> {
    /** The node's saved state changed, so the owner should mark itself for saving. */
    void onSaveChanges(T nodeOwner, IGridNode node);
}
