/*
 * Tests three integrations on the shared server. An Easy Villagers item is housed like a full
 * carrier. Almost Unified's table rewrites trade outputs delivered into an ME grid. FTB Quests
 * gating, read from the config file, blocks placing the Auto Trade Interface. The global state the
 * tests change is put back in finally blocks: the mod list, the Almost Unified table, the quest
 * file instance and the config file. A mod is taken out of ModList to play the case where it is
 * not installed.
 */
package net.ixlatia.metrading.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.ixlatia.metrading.Play.configFile;
import static net.ixlatia.metrading.Play.lastMessage;
import static net.ixlatia.metrading.Play.level;
import static net.ixlatia.metrading.Play.place;
import static net.ixlatia.metrading.Play.player;
import static net.ixlatia.metrading.Play.use;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;

import com.almostreliable.unified.api.AlmostUnified;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.ixlatia.metrading.TestHost;
import net.ixlatia.metrading.compat.ftbquests.FtbQuestsCompat;
import net.ixlatia.metrading.core.AutomationMode;
import net.ixlatia.metrading.core.ModContent;
import net.ixlatia.metrading.core.TradingMachineBlockEntity;
import net.ixlatia.metrading.core.VersionCompat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;

/** Easy Villagers, Almost Unified and FTB Quests gating, played around x = 9000. */
class CompatJobsTest {
    private static final InteractionHand HAND = InteractionHand.MAIN_HAND;

    /**
     * The librarian is not added to the level and has no offers of its own.
     */
    private static Villager librarian() {
        Villager villager = EntityTypes.VILLAGER.create(level(), EntitySpawnReason.LOAD);
        villager.setVillagerData(villager.getVillagerData().withProfession(level().registryAccess(), VillagerProfession.LIBRARIAN));
        return villager;
    }

    /** Easy Villagers' item, found by its id, holding a saved librarian. */
    private static ItemStack easyVillager() {
        // The Easy Villagers item and the data component holding its villager are looked up by the
        // same id.
        Identifier id = Identifier.fromNamespaceAndPath(EasyVillagersCompat.MOD_ID, "villager");
        CompoundTag saved = new CompoundTag();
        assertTrue(VersionCompat.saveEntity(librarian(), saved));
        ItemStack item = new ItemStack(BuiltInRegistries.ITEM.getValue(id));
        set(item, BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id), saved);
        return item;
    }

    /**
     * The tag is parsed through the component type's own codec; getOrThrow fails the test if the
     * tag doesn't fit that type.
     */
    private static <T> void set(ItemStack item, DataComponentType<T> type, CompoundTag data) {
        item.set(type, type.codec().parse(NbtOps.INSTANCE, data).getOrThrow());
    }

    @Test
    void anEasyVillagersItemIsHousedInT1AndT3AndUsedUp() {
        ServerPlayer player = player("easy", 9000);
        BlockPos t1 = new BlockPos(9000, 64, 0);
        BlockPos t3 = new BlockPos(9004, 64, 0);
        TradingMachineBlockEntity single = place(player, ModContent.TRADE_INTERFACE_ITEM.get(), t1);
        TradingMachineBlockEntity array = place(player, ModContent.TRADING_ARRAY_ITEM.get(), t3);
        for (BlockPos pos : List.of(t1, t3)) {
            // The item is used up on success, leaving the hand empty, in both the T1 and the T3.
            assertEquals(InteractionResult.SUCCESS, use(player, easyVillager(), pos));
            assertTrue(player.getMainHandItem().isEmpty());
        }
        assertTrue(single.hasVillager() && array.occupiedSlots() == 1);
        player.setShiftKeyDown(true);
        use(player, ItemStack.EMPTY, t1);
        player.setShiftKeyDown(false);
        assertFalse(single.hasVillager());
        List<Villager> released = level().getEntitiesOfClass(Villager.class, new AABB(t1).inflate(2));
        // The villager released from the T1 must still be the librarian that was saved into the
        // item.
        assertTrue(released.size() == 1 && released.get(0).getVillagerData().profession().is(VillagerProfession.LIBRARIAN));
    }

    @Test
    void almostUnifiedUnifiesTradeOutputsDeliveredToMe() {
        ServerPlayer player = player("unifier", 9020);
        BlockPos pos = new BlockPos(9020, 64, 0);
        TradingMachineBlockEntity machine = place(player, ModContent.TRADE_INTERFACE_ITEM.get(), pos);
        Villager villager = librarian();
        // The iron output is named "kept" so the test can see whether the unified output keeps the
        // item's components.
        ItemStack iron = new ItemStack(Items.IRON_INGOT, 3);
        iron.set(DataComponents.CUSTOM_NAME, Component.literal("kept"));
        villager.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), iron, 12, 2, 0.05f));
        villager.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), new ItemStack(Items.ENCHANTED_BOOK), 12, 2, 0.05f));
        villager.setPos(9020.5, 67, 0.5);
        level().addFreshEntity(villager);
        player.setItemInHand(HAND, new ItemStack(ModContent.VILLAGER_CARRIER.get()));
        player.interactOn(villager, HAND);
        use(player, player.getMainHandItem(), pos);
        // Offer 1 of slot 0 is set to continuous mode.
        machine.setOfferMode(0, 1, AutomationMode.CONTINUOUS);

        // A powered grid with a 64k cell in a drive, holding the emeralds the trades cost.
        level().setBlock(pos.south(), AEBlocks.CREATIVE_ENERGY_CELL.block().defaultBlockState(), Block.UPDATE_ALL);
        level().setBlock(pos.east(), AEBlocks.DRIVE.block().defaultBlockState(), Block.UPDATE_ALL);
        ((DriveBlockEntity) level().getBlockEntity(pos.east())).getInternalInventory().insertItem(0, AEItems.ITEM_CELL_64K.stack(), false);
        TestHost.launcher().tick();
        MEStorage me = machine.getGridNode(null).getGrid().getStorageService().getInventory();
        me.insert(AEItemKey.of(Items.EMERALD), 64L, Actionable.MODULATE, IActionSource.empty());

        ItemStack gold = new ItemStack(Items.GOLD_INGOT);
        gold.set(DataComponents.CUSTOM_NAME, Component.literal("kept"));
        // Iron and the enchanted book are both mapped to gold in Almost Unified's table.
        AlmostUnified.INSTANCE.unify(Items.IRON_INGOT, Items.GOLD_INGOT);
        AlmostUnified.INSTANCE.unify(Items.ENCHANTED_BOOK, Items.GOLD_INGOT);
        ModContainer mod = null;
        try {
            // With the mapping in place, the book still arrives as itself, while the named iron
            // arrives as 3 gold that keeps the "kept" name.
            tickUntil(() -> me.getAvailableStacks().get(AEItemKey.of(Items.ENCHANTED_BOOK)) == 1L);
            assertEquals(3L, me.getAvailableStacks().get(AEItemKey.of(gold)));
            // Once Almost Unified is taken out of the mod list, iron arrives unchanged and the
            // gold count stays at 3.
            mod = ModList.get().remove(AlmostUnifiedCompat.MOD_ID);
            tickUntil(() -> me.getAvailableStacks().get(AEItemKey.of(iron)) == 3L);
            assertEquals(3L, me.getAvailableStacks().get(AEItemKey.of(gold)));
        } finally {
            if (mod != null) ModList.get().add(mod);
            // Reloading the runtime drops this test's table and leaves it as the boot left it.
            AlmostUnified.INSTANCE.setRuntimeLoaded(false);
            AlmostUnified.INSTANCE.setRuntimeLoaded(true);
        }
    }

    private static void tickUntil(BooleanSupplier done) {
        // The check runs up to 300 ticks, stopping early once the condition holds. The final
        // assert fails the test if it never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) TestHost.launcher().tick();
        assertTrue(done.getAsBoolean());
    }

    @Test
    void questGatingHoldsTheAutoTradeInterfaceUntilItsQuestIsDone() throws IOException {
        ServerPlayer player = player("quester", 9040);
        ServerQuestFile before = ServerQuestFile.INSTANCE;
        // A fresh quest file replaces the global one. It holds one quest to complete and two
        // quests that share the name "Twins".
        ServerQuestFile.INSTANCE = new ServerQuestFile();
        Quest automated = new Quest(0x1a2b, "Automated Trading");
        List.of(automated, new Quest(0x10, "Twins"), new Quest(0x9, "Twins")).forEach(ServerQuestFile.INSTANCE::add);
        try {
            // With gating off, the T2 places with no quest done.
            assertTrue(placeT2(player, 0), "gating off");
            String t2 = "the Auto Trade Interface";
            String locked = "Complete the quest \"Automated Trading\" to place " + t2 + ".";
            // Inside refused, completing the quest lets the T2 place at dx = 2. With FTB Quests
            // removed from the mod list, placing at dx = 4 is refused with the not-installed
            // message.
            assertEquals(locked, refused("t2=Automated Trading", player, () -> {
                TeamData.get(player).setCompleted(automated, true);
                assertTrue(placeT2(player, 2));
                ModContainer ftb = ModList.get().remove(FtbQuestsCompat.MOD_ID);
                try {
                    assertFalse(placeT2(player, 4));
                    assertEquals("The Auto Trade Interface is quest-gated, but FTB Quests is not installed.", lastMessage(player));
                } finally {
                    ModList.get().add(ftb);
                }
            }));
            assertEquals("The Auto Trade Interface requires the quest \"Twins\", but that name matches several quests: id:10, id:9",
                    refused("t2=Twins", player, () -> { }));
            assertEquals("The Auto Trade Interface requires the quest \"Nobody's\", which could not be found.",
                    refused("t2=Nobody's", player, () -> { }));
            // A requirement given by id picks one of the two "Twins" quests, so the refusal names
            // it.
            assertEquals("Complete the quest \"Twins\" to place " + t2 + ".", refused("t2=id:0x9", player, () -> { }));
        } finally {
            ServerQuestFile.INSTANCE = before;
            // The completion set above is undone, so the player's team data carries nothing into
            // later runs.
            TeamData.get(player).setCompleted(automated, false);
        }
    }

    /** Tries to place a T2 at the given x offset; whether it stood there afterwards. */
    private static boolean placeT2(ServerPlayer player, int dx) {
        BlockPos pos = new BlockPos(9040 + dx, 64, 0);
        use(player, new ItemStack(ModContent.AUTO_TRADE_INTERFACE_ITEM.get()), pos);
        // A placement counts as made only if a trading machine block entity stands at the position
        // afterwards.
        return level().getBlockEntity(pos) instanceof TradingMachineBlockEntity;
    }

    /**
     * With gating on and the given requirement in the config file, a T2 placement is refused; then
     * the rest runs and the file is put back. Returns the refusal message.
     */
    private static String refused(String requirement, ServerPlayer player, Runnable rest) throws IOException {
        Path file = configFile();
        String first = Files.readString(file);
        try {
            // This relies on the config file containing "enabled = false" and "requirements = []"
            // exactly. One tick runs after writing the file and again after restoring it.
            Files.writeString(file, first.replace("enabled = false", "enabled = true")
                    .replace("requirements = []", "requirements = [\"" + requirement + "\"]"));
            TestHost.launcher().tick();
            assertFalse(placeT2(player, 6));
            // The refusal message is read before rest runs, since rest sends messages of its own.
            String message = lastMessage(player);
            rest.run();
            return message;
        } finally {
            Files.writeString(file, first);
            TestHost.launcher().tick();
        }
    }
}
