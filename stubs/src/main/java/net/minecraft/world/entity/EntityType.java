// Stand-in for Minecraft's EntityType: makes entities of one kind and loads saved ones by "id".
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only a factory, translation key and size; the game's type also has a category, feature
 * flags and tracking settings, unchecked here.
 */
public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable T create(EntityType<T> type, Level level);
    }

    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, 0.6F, 1.95F);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F);
    /** Players join a server; they are never made from saved data. */
    public static final EntityType<Player> PLAYER = register("player", (type, level) -> null, 0.6F, 1.8F);

    private final EntityFactory<T> factory;
    // Read by Entity.
    final String descriptionId;
    final float width;
    final float height;

    private EntityType(EntityFactory<T> factory, String descriptionId, float width, float height) {
        this.factory = factory;
        this.descriptionId = descriptionId;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name),
                new EntityType<>(factory, "entity.minecraft." + name, width, height));
    }

    public @Nullable T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    /** Makes the entity named by the data's "id" and loads the data into it. */
    public static Optional<Entity> create(ValueInput input, Level level, EntitySpawnRequest request) {
        // An unknown id yields empty silently, where the game logs a warning.
        Optional<EntityType<?>> type = input.getString("id").map(Identifier::tryParse)
                .flatMap(BuiltInRegistries.ENTITY_TYPE::getOptional);
        Optional<Entity> entity = type.map(found -> (Entity) found.create(level, request.reason()));
        entity.ifPresent(created -> created.load(input));
        return entity;
    }
}
