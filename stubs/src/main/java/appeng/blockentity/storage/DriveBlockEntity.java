// Stand-in for AE2's DriveBlockEntity: a block entity holding storage cells in its slots.
package appeng.blockentity.storage;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DriveBlockEntity extends BlockEntity {
    private static final int SLOTS = 10;
    private final CellInventory inventory = new CellInventory();

    public DriveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public CellInventory getInternalInventory() {
        return inventory;
    }

    /** One cell per slot. */
    public final class CellInventory {
        private final ItemStack[] cells = new ItemStack[SLOTS];

        private CellInventory() {
            Arrays.fill(cells, ItemStack.EMPTY);
        }

        public int size() {
            return SLOTS;
        }

        public ItemStack getStackInSlot(int slot) {
            return cells[slot];
        }

        /** Returns what was not inserted. */
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.isEmpty() || slot < 0 || slot >= SLOTS || !cells[slot].isEmpty()) return stack;
            if (!simulate) {
                cells[slot] = stack.copyWithCount(1);
                setChanged();
            }
            return stack.getCount() == 1 ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - 1);
        }
    }
}
