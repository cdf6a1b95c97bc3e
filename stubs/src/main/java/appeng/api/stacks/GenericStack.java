// Stand-in for AE2's GenericStack: a key with an amount, and its saved form.
package appeng.api.stacks;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public record GenericStack(AEKey what, long amount) {
    private static final String ITEM = "item", AMOUNT = "amount";

    public GenericStack {
        Objects.requireNonNull(what, "what");
    }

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
}
