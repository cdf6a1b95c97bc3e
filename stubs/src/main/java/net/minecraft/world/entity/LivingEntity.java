// Stand-in for Minecraft's LivingEntity: an entity that can be young or grown.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public boolean isBaby() {
        return false;
    }
}
