/*
 * Turns a villager held in an Easy Villagers item into a saved entity tag. The item is recognized
 * by its registry key, and its villager component is encoded to NBT through the component's codec.
 * That data is loaded into a fresh villager, which takes the stack's custom name and is then
 * saved. Every failing step yields an empty Optional. Shrinking the stack is a separate call.
 */
package net.ixlatia.metrading.compat.easyvillagers;

import java.util.Optional;

import net.ixlatia.metrading.METrading;
import net.ixlatia.metrading.core.VersionCompat;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class EasyVillagersCompatImpl {
    /**
     * The item and the data component share one identifier but are looked up in different
     * registries.
     */
    private static final Identifier VILLAGER_ITEM = Identifier.fromNamespaceAndPath("easy_villagers", "villager");
    private static final Identifier VILLAGER_COMPONENT = Identifier.fromNamespaceAndPath("easy_villagers", "villager");

    public static boolean isVillagerItem(final ItemStack stack) {
        return !stack.isEmpty() && VILLAGER_ITEM.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public static Optional<CompoundTag> readVillager(final ItemStack stack, final Level level) {
        if (!isVillagerItem(stack)) return Optional.empty();
        // The component type is resolved by key from the registry, so an unregistered component is
        // logged rather than thrown.
        final DataComponentType<?> component = BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(VILLAGER_COMPONENT).orElse(null);
        if (component == null || component.codec() == null) {
            METrading.LOGGER.warn("Easy Villagers villager component is not registered");
            return Optional.empty();
        }
        final Object value = stack.get(component);
        if (value == null) {
            METrading.LOGGER.warn("Easy Villagers villager item has no villager component");
            return Optional.empty();
        }
        final Optional<CompoundTag> extractedData = encodeComponent(component, value);
        if (extractedData.isEmpty()) {
            METrading.LOGGER.warn("Could not encode Easy Villagers villager component");
            return Optional.empty();
        }

        // Round-tripping through a real villager turns the component data into the villager's own
        // save output instead of passing the raw codec result on.
        final Villager villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.LOAD);
        if (villager == null) return Optional.empty();
        try {
            // The encoded tag is copied before reading, so the villager never shares tag objects
            // with the Optional's value.
            villager.readAdditionalSaveData(VersionCompat.input(extractedData.get().copy(), level.registryAccess()));
            final Component customName = stack.get(DataComponents.CUSTOM_NAME);
            if (customName != null) villager.setCustomName(customName.copy());
            final CompoundTag tag = new CompoundTag();
            return VersionCompat.saveEntity(villager, tag) ? Optional.of(tag) : Optional.empty();
        } catch (final RuntimeException ex) {
            METrading.LOGGER.warn("Could not import Easy Villagers villager item", ex);
            return Optional.empty();
        }
    }

    /**
     * Removes exactly one item from the given stack in place, leaving an empty stack when its
     * count was 1.
     */
    public static void consume(final ItemStack stack) { stack.shrink(1); }

    /**
     * The unchecked cast lets a wildcard component type feed its own codec; its only caller passes
     * a value read from that same component.
     */
    private static <T> Optional<CompoundTag> encodeComponent(final DataComponentType<T> component, final Object value) {
        @SuppressWarnings("unchecked")
        final T typedValue = (T) value;
        // Encoding errors and non-compound results both become an empty Optional, while a
        // successful compound is copied.
        return component.codec().encodeStart(NbtOps.INSTANCE, typedValue)
                .result()
                .filter(CompoundTag.class::isInstance)
                .map(tag -> ((CompoundTag) tag).copy());
    }

    private EasyVillagersCompatImpl() {}
}
