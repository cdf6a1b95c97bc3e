// Stand-in for Minecraft's VillagerProfession: a villager's job, registered under its vanilla id.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Carries only a display name; the game's profession also has job-site predicates, requested
 * items, secondary points of interest and a work sound.
 */
public record VillagerProfession(Component name) {
    public static final ResourceKey<VillagerProfession> NONE = register("none");
    public static final ResourceKey<VillagerProfession> FARMER = register("farmer");
    public static final ResourceKey<VillagerProfession> LIBRARIAN = register("librarian");
    public static final ResourceKey<VillagerProfession> NITWIT = register("nitwit");

    static {
        // The other vanilla jobs, which the mod only meets by id.
        for (String name : new String[] {"armorer", "butcher", "cartographer", "cleric", "fisherman", "fletcher",
                "leatherworker", "mason", "shepherd", "toolsmith", "weaponsmith"}) {
            register(name);
        }
    }

    private static ResourceKey<VillagerProfession> register(String name) {
        ResourceKey<VillagerProfession> key =
                ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, key,
                new VillagerProfession(Component.translatable("entity.minecraft.villager." + name)));
        return key;
    }
}
