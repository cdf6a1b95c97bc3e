// Stand-in for AE2's DriveBlockEntity: a networked block entity holding storage cells in its slots.
package appeng.blockentity.storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.core.definitions.AEItems;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DriveBlockEntity extends AENetworkedBlockEntity {
    private static final int SLOTS = 10;
    /** Items a 64k item cell holds, of all kinds together. */
    private static final long CELL_CAPACITY = 64L * 1024L;
    private static final String ITEMS = "ae2:cell_items";
    private final ItemStack[] cells = new ItemStack[SLOTS];

    public DriveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        Arrays.fill(cells, ItemStack.EMPTY);
    }

    /** The drive is its own cell inventory. */
    public DriveBlockEntity getInternalInventory() {
        return this;
    }

    /** Returns what was not inserted. */
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // Any non-empty item is taken into a free slot here, while AE2's drive accepts only
        // storage cells in its slots.
        if (stack.isEmpty() || slot < 0 || slot >= SLOTS || !cells[slot].isEmpty()) return stack;
        if (!simulate) {
            cells[slot] = stack.copyWithCount(1);
            setChanged();
        }
        return stack.getCount() == 1 ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - 1);
    }

    /** The storage of each item cell in the drive, in slot order. */
    public List<MEStorage> cells() {
        return Arrays.stream(cells).filter(cell -> cell.is(AEItems.ITEM_CELL_64K.asItem())).<MEStorage>map(ItemCell::new).toList();
    }

    /** The cell item keeps its items in its custom data, so they stay with the cell wherever it goes. */
    private final class ItemCell implements MEStorage {
        private final ItemStack cell;
        private final CompoundTag data;
        private final KeyCounter items = new KeyCounter();

        private ItemCell(ItemStack cell) {
            this.cell = cell;
            CustomData custom = cell.get(DataComponents.CUSTOM_DATA);
            data = custom == null ? new CompoundTag() : custom.copyTag();
            RegistryAccess registries = level != null ? level.registryAccess() : RegistryAccess.EMPTY;
            GenericStack.readList(data.getListOrEmpty(ITEMS), registries).forEach(stack -> items.add(stack.what(), stack.amount()));
        }

        private long change(AEKey what, long delta, Actionable mode) {
            if (delta != 0L && mode == Actionable.MODULATE) {
                items.add(what, delta);
                items.removeZeros();
                List<GenericStack> stacks = new ArrayList<>();
                items.forEach(entry -> stacks.add(new GenericStack(entry.getKey(), entry.getLongValue())));
                data.put(ITEMS, GenericStack.writeList(stacks));
                cell.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
                setChanged();
            }
            return Math.abs(delta);
        }

        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            if (!(what instanceof AEItemKey)) return 0L;
            long stored = 0L;
            for (Object2LongMap.Entry<AEKey> entry : items) stored += entry.getLongValue();
            // Capacity here is a flat total of items with no limit on how many kinds are stored,
            // unlike AE2's item cells, which count bytes and cap the number of kinds.
            return change(what, Math.max(0L, Math.min(amount, CELL_CAPACITY - stored)), mode);
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            return change(what, -Math.max(0L, Math.min(amount, items.get(what))), mode);
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            items.forEach(entry -> out.add(entry.getKey(), entry.getLongValue()));
        }
    }
}
