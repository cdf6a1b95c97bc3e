/*
 * Helpers for the trading game tests. The save and load helpers round-trip a block entity's custom
 * data through a tag, using the level's registry access. The villager helpers create a villager
 * and read or change its profession and level. The remaining helpers make mock players in creative
 * or survival mode, build merchant offers, and build a Mending book for trades.
 */
package net.ixlatia.metrading.gametest;

import net.ixlatia.metrading.core.VersionCompat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Shared scaffolding for the trading tests.
 */
public final class TestSupport {
    /** The block entity at the given position. */
    @SuppressWarnings("unchecked")
    static <T extends BlockEntity> T blockEntity(GameTestHelper helper, BlockPos pos) {
        // Unchecked cast: if the caller expects the wrong subtype, the ClassCastException surfaces
        // where the result is assigned, not here.
        return (T) helper.getBlockEntity(pos, BlockEntity.class);
    }

    /** Saves only the block entity's custom data. */
    static CompoundTag save(BlockEntity blockEntity, GameTestHelper helper) {
        // Pairs with load below, so a test can save a block entity's data, load it into another,
        // and compare.
        return blockEntity.saveCustomOnly(helper.getLevel().registryAccess());
    }

    static void load(BlockEntity blockEntity, CompoundTag tag, GameTestHelper helper) {
        // The tag and registry access are wrapped by VersionCompat.input into the argument
        // loadCustomOnly takes.
        blockEntity.loadCustomOnly(VersionCompat.input(tag, helper.getLevel().registryAccess()));
    }

    private static Villager newVillager(GameTestHelper helper) {
        // Uses the LOAD spawn reason; the villager is only constructed here and nothing in this
        // class adds it to the level.
        Villager villager =
                EntityTypes.VILLAGER.create(helper.getLevel(), EntitySpawnReason.LOAD);
        // Asserting here fails the test with a readable message instead of a later
        // NullPointerException.
        helper.assertTrue(villager != null, "Failed to create a villager");
        return villager;
    }

    /** Creates a villager of the given profession on the spot. */
    static Villager villager(GameTestHelper helper, ResourceKey<VillagerProfession> profession) {
        Villager villager = newVillager(helper);
        // withProfession takes the registry access so the profession key can be resolved to its
        // registry entry.
        villager.setVillagerData(villager.getVillagerData()
                .withProfession(helper.getLevel().registryAccess(), profession));
        return villager;
    }

    static boolean hasProfession(Villager villager, ResourceKey<VillagerProfession> profession) {
        // Compares the villager's profession entry against the key, so it is true only for that
        // exact profession.
        return villager.getVillagerData().profession().is(profession);
    }

    static int villagerLevel(Villager villager) {
        return villager.getVillagerData().level();
    }

    static void setVillagerLevel(Villager villager, int level) {
        villager.setVillagerData(villager.getVillagerData().withLevel(level));
    }

    static Player creativePlayer(GameTestHelper helper) {
        return helper.makeMockPlayer(GameType.CREATIVE);
    }

    static Player survivalPlayer(GameTestHelper helper) {
        return helper.makeMockPlayer(GameType.SURVIVAL);
    }

    static MerchantOffer offer(Item cost, int count, ItemStack result, int maxUses, int xp, float multiplier) {
        // The cost is count items of the given type; multiplier is passed through as the offer's
        // price multiplier.
        return new MerchantOffer(new ItemCost(cost, count), result, maxUses, xp, multiplier);
    }

    /** An enchanted book with Mending I stored on it. */
    static ItemStack mendingBook(GameTestHelper helper) {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        // holderOrThrow throws if Mending is absent from the level's enchantment registry.
        Holder<Enchantment> mending = helper.getLevel().registryAccess().holderOrThrow(Enchantments.MENDING);
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchantments.set(mending, 1);
        // Uses stored enchantments, as an enchanted book carries them, rather than enchantments
        // applied to the book itself.
        book.set(DataComponents.STORED_ENCHANTMENTS, enchantments.toImmutable());
        return book;
    }

    private TestSupport() {}
}
