// Stand-in for Minecraft's LivingEntity: the entities that live, such as players and villagers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
