// Stand-in for Minecraft's EntitySpawnRequest: the reason and options of loading an entity.
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean shouldUpdate) {
}
