// Stand-in for Minecraft's VillagerData: a villager's profession and level, replaced rather than changed.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;

public record VillagerData(Holder<VillagerProfession> profession, int level) {
    public VillagerData withProfession(HolderLookup.Provider registries, ResourceKey<VillagerProfession> profession) {
        return new VillagerData(registries.holderOrThrow(profession), level);
    }

    public VillagerData withLevel(int level) {
        return new VillagerData(profession, level);
    }
}
