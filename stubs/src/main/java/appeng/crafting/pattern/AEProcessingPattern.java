// Stand-in for AE2's AEProcessingPattern: a processing pattern decoded from an encoded pattern item.
package appeng.crafting.pattern;

import java.util.List;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.IPatternDetailsDecoder;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEItems;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class AEProcessingPattern implements IPatternDetails {
    /** The encoding lives under this key of the item's custom data. */
    private static final String DATA = "ae2:processing_pattern", INPUTS = "inputs", OUTPUTS = "outputs";

    public static final IPatternDetailsDecoder DECODER = new IPatternDetailsDecoder() {
        @Override
        public boolean isEncodedPattern(ItemStack stack) {
            return stack.is(AEItems.PROCESSING_PATTERN.asItem()) && data(stack) != null;
        }

        @Override
        public @Nullable IPatternDetails decodePattern(AEItemKey what, Level level) {
            try {
                return new AEProcessingPattern(what, level);
            } catch (IllegalArgumentException invalid) {
                return null;
            }
        }
    };

    private final AEItemKey definition;
    private final IInput[] inputs;
    private final List<GenericStack> outputs;

    /** Throws IllegalArgumentException when the item holds no valid processing pattern. */
    public AEProcessingPattern(AEItemKey definition, Level level) {
        this.definition = definition;
        CompoundTag data = data(definition.toStack());
        if (data == null) throw new IllegalArgumentException("Not an encoded processing pattern: " + definition);
        // Each encoded input becomes its own input, so a key encoded twice gives two inputs, while
        // AE2's processing pattern merges equal keys into one input.
        this.inputs = readStacks(data.getListOrEmpty(INPUTS), level).stream().map(Input::new).toArray(IInput[]::new);
        this.outputs = readStacks(data.getListOrEmpty(OUTPUTS), level);
        if (inputs.length == 0 || outputs.isEmpty()) throw new IllegalArgumentException("Pattern without inputs or outputs");
    }

    public static ItemStack encode(List<GenericStack> inputs, List<GenericStack> outputs) {
        CompoundTag data = new CompoundTag();
        data.put(INPUTS, GenericStack.writeList(inputs));
        data.put(OUTPUTS, GenericStack.writeList(outputs));
        CompoundTag root = new CompoundTag();
        root.put(DATA, data);
        ItemStack stack = AEItems.PROCESSING_PATTERN.stack();
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return stack;
    }

    private static @Nullable CompoundTag data(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        return custom == null ? null : custom.copyTag().getCompound(DATA).orElse(null);
    }

    private static List<GenericStack> readStacks(ListTag list, Level level) {
        List<GenericStack> stacks = GenericStack.readList(list, level != null ? level.registryAccess() : RegistryAccess.EMPTY);
        if (stacks.size() != list.size() || stacks.stream().anyMatch(stack -> stack.amount() <= 0L)) {
            throw new IllegalArgumentException("Invalid pattern stack");
        }
        return List.copyOf(stacks);
    }

    @Override
    public AEItemKey getDefinition() {
        return definition;
    }

    @Override
    public IInput[] getInputs() {
        return inputs.clone();
    }

    @Override
    public List<GenericStack> getOutputs() {
        return outputs;
    }

    /** One encoded input: its key once, with the encoded amount as the multiplier. */
    private record Input(GenericStack stack) implements IInput {
        @Override
        public GenericStack[] getPossibleInputs() {
            return new GenericStack[] { new GenericStack(stack.what(), 1L) };
        }

        @Override
        public long getMultiplier() {
            return stack.amount();
        }

        @Override
        public boolean isValid(AEKey input, Level level) {
            return stack.what().equals(input);
        }

        @Override
        public @Nullable AEKey getRemainingKey(AEKey template) {
            return null;
        }
    }
}
