// Stand-in for AE2's GenericStack: a key with an amount, and its saved form.
package appeng.api.stacks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public record GenericStack(AEKey what, long amount) {
    private static final String ITEM = "item", AMOUNT = "amount";

    /** Only item keys can be written; a stack of any other key writes nothing. */
    public static void writeTag(ValueOutput output, GenericStack stack) {
        if (!(stack.what() instanceof AEItemKey key)) return;
        output.store(ITEM, ItemStack.CODEC, key.toStack());
        output.putLong(AMOUNT, stack.amount());
    }

    /** Null when the input holds no readable item. */
    public static @Nullable GenericStack readTag(ValueInput input) {
        AEItemKey key = input.read(ITEM, ItemStack.CODEC).map(AEItemKey::of).orElse(null);
        return key == null ? null : new GenericStack(key, input.getLongOr(AMOUNT, 0L));
    }

    /** The list form that AE2's own items (patterns, cells) keep their stacks in. */
    public static ListTag writeList(List<GenericStack> stacks) {
        ListTag list = new ListTag();
        for (GenericStack stack : stacks) {
            TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
            writeTag(output, stack);
            list.add(output.buildResult());
        }
        return list;
    }

    /** Entries that cannot be read are left out. */
    public static List<GenericStack> readList(ListTag list, HolderLookup.Provider registries) {
        List<GenericStack> stacks = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            GenericStack stack = readTag(TagValueInput.create(ProblemReporter.DISCARDING, registries, list.getCompoundOrEmpty(i)));
            if (stack != null) stacks.add(stack);
        }
        return stacks;
    }
}
