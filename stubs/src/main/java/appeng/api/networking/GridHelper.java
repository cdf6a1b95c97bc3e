// Stand-in for AE2's GridHelper: creates managed nodes and defers work to a block entity's first tick.
package appeng.api.networking;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import appeng.me.ManagedGridNode;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class GridHelper {
    private static final List<Runnable> FIRST_TICKS = new ArrayList<>();

    public static <T> IManagedGridNode createManagedNode(T owner, IGridNodeListener<T> listener) {
        return new ManagedGridNode<>(owner, listener);
    }

    /** Runs the callback on the next server tick, if the block entity is then still in a server level. */
    public static <T extends BlockEntity> void onFirstTick(T blockEntity, Consumer<? super T> callback) {
        FIRST_TICKS.add(() -> {
            if (!blockEntity.isRemoved() && blockEntity.getLevel() != null && !blockEntity.getLevel().isClientSide()) {
                callback.accept(blockEntity);
            }
        });
    }

    /** Host's part: called once per server tick to run the callbacks queued since the last tick. */
    public static void runFirstTicks() {
        List<Runnable> due = List.copyOf(FIRST_TICKS);
        FIRST_TICKS.clear();
        due.forEach(Runnable::run);
    }
}
