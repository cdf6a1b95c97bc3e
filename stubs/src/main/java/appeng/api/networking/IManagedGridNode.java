// Stand-in for AE2's IManagedGridNode: a machine's grid node, configured before and created in the world.
package appeng.api.networking;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public interface IManagedGridNode {
    IManagedGridNode setInWorldNode(boolean inWorld);

    IManagedGridNode setFlags(GridFlags... flags);

    IManagedGridNode setExposedOnSides(Set<Direction> sides);

    IManagedGridNode setIdlePowerUsage(double usagePerTick);

    <T> IManagedGridNode addService(Class<T> serviceClass, T service);

    void setOwningPlayer(Player player);

    /** Creates the node in the level; does nothing if it already exists. */
    void create(Level level, @Nullable BlockPos pos);

    void destroy();

    /** Null until {@link #create} and after {@link #destroy}. */
    @Nullable IGridNode getNode();

    void serialize(ValueOutput output);

    void deserialize(ValueInput input);
}
