// Stand-in for Minecraft's EntityTypes: the vanilla entity types by name.
package net.minecraft.world.entity;

import net.minecraft.world.entity.npc.villager.Villager;

public final class EntityTypes {
    public static final EntityType<Villager> VILLAGER = EntityType.VILLAGER;
}
