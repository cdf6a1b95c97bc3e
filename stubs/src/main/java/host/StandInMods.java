// Stand-in mods for AE2, Easy Villagers, FTB Quests and Almost Unified: the content the launcher loads for them.
package host;

import appeng.api.AECapabilities;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;

import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import com.almostreliable.unified.api.AlmostUnified;

import dev.ftb.mods.ftbquests.quest.ServerQuestFile;

public final class StandInMods {
    public static final String AE2 = "ae2";
    public static final String EASY_VILLAGERS = "easy_villagers";
    public static final String FTB_QUESTS = "ftbquests";
    public static final String ALMOST_UNIFIED = "almostunified";
    public static final List<String> ALL = List.of(AE2, EASY_VILLAGERS, FTB_QUESTS, ALMOST_UNIFIED);

    /** Sets the stand-in mod up: listeners on its own mod bus, or its state at once. */
    static void load(String modId, IEventBus bus) {
        switch (modId) {
            case AE2 -> {
                bus.addListener(StandInMods::registerAe2);
                bus.addListener(StandInMods::registerAe2Hosts);
            }
            case EASY_VILLAGERS -> bus.addListener(StandInMods::registerEasyVillagers);
            case FTB_QUESTS -> ServerQuestFile.INSTANCE = new ServerQuestFile();
            // Its runtime is up from the start, with an empty unification table until one is set.
            case ALMOST_UNIFIED -> AlmostUnified.INSTANCE.setRuntimeLoaded(true);
            default -> throw new IllegalArgumentException("No stand-in mod " + modId);
        }
    }

    private static BlockEntityType<AENetworkedBlockEntity> cellType;
    private static BlockEntityType<DriveBlockEntity> driveType;

    /**
     * Only two AE2 blocks, their two block entity types and two items are registered here, where
     * AE2 itself registers far more blocks, block entities and items.
     */
    private static void registerAe2(RegisterEvent event) {
        event.register(Registries.BLOCK, id(AE2, "creative_energy_cell"),
                () -> new EntityBlock(properties("creative_energy_cell"), (pos, state) -> cellType.create(pos, state)));
        event.register(Registries.BLOCK, id(AE2, "drive"),
                () -> new EntityBlock(properties("drive"), (pos, state) -> driveType.create(pos, state)));
        // Blocks are registered before block entity types, so the registered ones are found here.
        event.register(Registries.BLOCK_ENTITY_TYPE, id(AE2, "creative_energy_cell"), () -> {
            cellType = new BlockEntityType<>((pos, state) -> new AENetworkedBlockEntity(cellType, pos, state),
                    Set.of(AEBlocks.CREATIVE_ENERGY_CELL.block()));
            return cellType;
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, id(AE2, "drive"), () -> {
            driveType = new BlockEntityType<>((pos, state) -> new DriveBlockEntity(driveType, pos, state), Set.of(AEBlocks.DRIVE.block()));
            return driveType;
        });
        event.register(Registries.ITEM, id(AE2, "item_storage_cell_64k"), () -> item(AE2, "item_storage_cell_64k"));
        event.register(Registries.ITEM, id(AE2, "processing_pattern"), () -> item(AE2, "processing_pattern"));
    }

    /** AE2's own blocks are grid node hosts too, so grids form through them. */
    private static void registerAe2Hosts(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, cellType, (host, side) -> host);
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, driveType, (host, side) -> host);
    }

    /**
     * Only the villager item and its data component stand in for Easy Villagers, which itself
     * registers more content than this.
     */
    private static void registerEasyVillagers(RegisterEvent event) {
        event.register(Registries.ITEM, id(EASY_VILLAGERS, "villager"), () -> item(EASY_VILLAGERS, "villager"));
        // The component's value is the villager's saved data.
        event.register(Registries.DATA_COMPONENT_TYPE, id(EASY_VILLAGERS, "villager"),
                () -> DataComponentType.<CompoundTag>builder().persistent(CompoundTag.CODEC).build());
    }

    private static Identifier id(String namespace, String path) {
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    private static BlockBehaviour.Properties properties(String path) {
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id(AE2, path)));
    }

    private static Item item(String namespace, String path) {
        return new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id(namespace, path))));
    }

    /** A block whose entity comes from the given factory. */
    private static final class EntityBlock extends BaseEntityBlock {
        private final BiFunction<BlockPos, BlockState, BlockEntity> factory;

        EntityBlock(BlockBehaviour.Properties properties, BiFunction<BlockPos, BlockState, BlockEntity> factory) {
            super(properties);
            this.factory = factory;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return factory.apply(pos, state);
        }
    }

    private StandInMods() {}
}
