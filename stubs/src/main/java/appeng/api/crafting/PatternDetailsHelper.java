// Stand-in for AE2's PatternDetailsHelper: encodes processing patterns and decodes pattern items.
package appeng.api.crafting;

import java.util.ArrayList;
import java.util.List;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class PatternDetailsHelper {
    private static final List<IPatternDetailsDecoder> DECODERS = new ArrayList<>(List.of(AEProcessingPattern.DECODER));

    public static void registerDecoder(IPatternDetailsDecoder decoder) {
        DECODERS.add(decoder);
    }

    public static ItemStack encodeProcessingPattern(List<GenericStack> inputs, List<GenericStack> outputs) {
        return AEProcessingPattern.encode(inputs, outputs);
    }

    /** The first decoder claiming the stack decodes it; null when none does or the data is invalid. */
    public static @Nullable IPatternDetails decodePattern(ItemStack stack, Level level) {
        AEItemKey key = AEItemKey.of(stack);
        if (key == null) return null;
        for (IPatternDetailsDecoder decoder : DECODERS) {
            if (decoder.isEncodedPattern(stack)) return decoder.decodePattern(key, level);
        }
        return null;
    }
}
