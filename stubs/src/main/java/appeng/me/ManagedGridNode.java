// Stand-in for AE2's managed grid node: a machine's node settings, its created node and its saved owner.
package appeng.me;

import java.util.Set;
import java.util.UUID;

import appeng.api.networking.GridFlags;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public final class ManagedGridNode<T> implements IManagedGridNode {
    private static final String OWNER = "owner";
    // Read by the node it creates.
    final T owner;
    @Nullable UUID owningPlayer;
    private final IGridNodeListener<T> listener;
    private @Nullable GridNode node;

    public ManagedGridNode(T owner, IGridNodeListener<T> listener) {
        this.owner = owner;
        this.listener = listener;
    }

    /** Every caller builds an in-world node exposed on all sides, which is what every node here is. */
    @Override
    public IManagedGridNode setInWorldNode(boolean inWorld) {
        return this;
    }

    /** Channels and power draw are not modelled: a grid with a creative energy cell runs everything. */
    @Override
    public IManagedGridNode setFlags(GridFlags... flags) {
        return this;
    }

    @Override
    public IManagedGridNode setExposedOnSides(Set<Direction> sides) {
        return this;
    }

    @Override
    public IManagedGridNode setIdlePowerUsage(double usagePerTick) {
        return this;
    }

    /** No grid here asks its nodes for services (AE2's crafting is not modelled). */
    @Override
    public <S> IManagedGridNode addService(Class<S> serviceClass, S service) {
        return this;
    }

    @Override
    public void setOwningPlayer(Player player) {
        owningPlayer = player.getUUID();
        if (node != null) listener.onSaveChanges(owner, node);
    }

    @Override
    public void create(Level level, @Nullable BlockPos pos) {
        if (node == null) node = new GridNode(this, level, pos);
    }

    @Override
    public void destroy() {
        if (node != null) {
            node.destroy();
            node = null;
        }
    }

    @Override
    public @Nullable GridNode getNode() {
        return node;
    }

    @Override
    public void serialize(ValueOutput output) {
        if (owningPlayer != null) output.putString(OWNER, owningPlayer.toString());
    }

    @Override
    public void deserialize(ValueInput input) {
        try {
            owningPlayer = input.getString(OWNER).map(UUID::fromString).orElse(null);
        } catch (IllegalArgumentException invalid) {
            owningPlayer = null;
        }
    }
}
