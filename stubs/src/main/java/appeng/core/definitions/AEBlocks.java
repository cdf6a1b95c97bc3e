// Stand-in for AE2's AEBlocks: block definitions, resolved by id once the blocks are registered.
package appeng.core.definitions;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class AEBlocks {
    public static final BlockDefinition CREATIVE_ENERGY_CELL = new BlockDefinition("creative_energy_cell");
    public static final BlockDefinition DRIVE = new BlockDefinition("drive");

    public record BlockDefinition(String path) {
        public Block block() {
            return BuiltInRegistries.BLOCK.getOptional(Identifier.fromNamespaceAndPath("ae2", path)).orElseThrow();
        }
    }
}
