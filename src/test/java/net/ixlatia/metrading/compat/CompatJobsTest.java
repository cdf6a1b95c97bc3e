package net.ixlatia.metrading.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import com.almostreliable.unified.api.AlmostUnified;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.ixlatia.metrading.TestHost;
import net.ixlatia.metrading.compat.ftbquests.FtbQuestsCompat;
import net.ixlatia.metrading.core.ModContent;
import net.ixlatia.metrading.core.TradingMachineBlockEntity;
import net.ixlatia.metrading.core.VersionCompat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** Easy Villagers, Almost Unified and FTB Quests gating, played around x = 9000. */
class CompatJobsTest {
    private static final InteractionHand HAND = InteractionHand.MAIN_HAND;

    private static ServerLevel level() {
        return TestHost.launcher().server().overworld();
    }

    private static ServerPlayer player(String name, int x) {
        ServerPlayer player = TestHost.launcher().join(name);
        player.setPos(x + 0.5, 64, 2.5);
        return player;
    }

    private static InteractionResult use(ServerPlayer player, ItemStack held, BlockPos pos) {
        player.setItemInHand(HAND, held);
        return player.useItemOn(HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private static TradingMachineBlockEntity place(ServerPlayer player, ItemLike item, BlockPos pos) {
        assertTrue(use(player, new ItemStack(item), pos).consumesAction());
        return (TradingMachineBlockEntity) level().getBlockEntity(pos);
    }

    private static String lastMessage(ServerPlayer player) {
        return player.overlayMessages().get(player.overlayMessages().size() - 1).getString();
    }

    private static Villager librarian() {
        Villager villager = EntityTypes.VILLAGER.create(level(), EntitySpawnReason.LOAD);
        villager.setVillagerData(villager.getVillagerData().withProfession(level().registryAccess(), VillagerProfession.LIBRARIAN));
        return villager;
    }

    /** Easy Villagers' item, found by its id, holding a saved librarian. */
    private static ItemStack easyVillager() {
        Identifier id = Identifier.fromNamespaceAndPath(EasyVillagersCompat.MOD_ID, "villager");
        CompoundTag saved = new CompoundTag();
        assertTrue(VersionCompat.saveEntity(librarian(), saved));
        ItemStack item = new ItemStack(BuiltInRegistries.ITEM.getValue(id));
        set(item, BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id), saved);
        return item;
    }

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
            assertEquals(InteractionResult.SUCCESS, use(player, easyVillager(), pos));
            assertTrue(player.getMainHandItem().isEmpty());
        }
        assertTrue(single.hasVillager() && array.occupiedSlots() == 1);
        player.setShiftKeyDown(true);
        use(player, ItemStack.EMPTY, t1);
        player.setShiftKeyDown(false);
        assertTrue(!single.hasVillager());
        List<Villager> released = level().getEntitiesOfClass(Villager.class, new AABB(t1).inflate(2));
        assertTrue(released.size() == 1 && released.get(0).getVillagerData().profession().is(VillagerProfession.LIBRARIAN));
    }

    @Test
    void almostUnifiedUnifiesTradeOutputsWithoutLoss() {
        ServerPlayer player = player("unifier", 9020);
        BlockPos pos = new BlockPos(9020, 64, 0);
        TradingMachineBlockEntity machine = place(player, ModContent.AUTO_TRADE_INTERFACE_ITEM.get(), pos);
        Villager villager = librarian();
        ItemStack iron = new ItemStack(Items.IRON_INGOT, 3);
        iron.set(DataComponents.CUSTOM_NAME, Component.literal("kept"));
        villager.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), iron, 12, 2, 0.05f));
        villager.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 5), new ItemStack(Items.ENCHANTED_BOOK), 12, 2, 0.05f));
        villager.setPos(9020.5, 67, 0.5);
        level().addFreshEntity(villager);
        player.setItemInHand(HAND, new ItemStack(ModContent.VILLAGER_CARRIER.get()));
        player.interactOn(villager, HAND);
        use(player, player.getMainHandItem(), pos);
        machine.setOfferPatternEnabled(0, 0, true);
        machine.setOfferPatternEnabled(0, 1, true);

        AlmostUnified.INSTANCE.unify(Items.IRON_INGOT, Items.GOLD_INGOT);
        AlmostUnified.INSTANCE.unify(Items.ENCHANTED_BOOK, Items.GOLD_INGOT);
        AlmostUnified.INSTANCE.setRuntimeLoaded(true);
        ModContainer mod = null;
        try {
            List<GenericStack> outputs = outputs(machine);
            ItemStack gold = ((AEItemKey) outputs.get(0).what()).toStack();
            assertTrue(gold.is(Items.GOLD_INGOT) && outputs.get(0).amount() == 3);
            assertEquals("kept", gold.getHoverName().getString());
            assertEquals(AEItemKey.of(Items.ENCHANTED_BOOK), outputs.get(1).what());

            mod = ModList.get().remove(AlmostUnifiedCompat.MOD_ID);
            assertEquals(AEItemKey.of(iron), outputs(machine).get(0).what());
        } finally {
            if (mod != null) ModList.get().add(mod);
            AlmostUnified.INSTANCE.setRuntimeLoaded(false);
        }
    }

    /** What the machine offers AE2 as processing patterns, one output each. */
    private static List<GenericStack> outputs(TradingMachineBlockEntity machine) {
        return machine.getAvailablePatterns().stream().map(IPatternDetails::getOutputs).map(out -> out.get(0)).toList();
    }

    @Test
    void questGatingHoldsTheAutoTradeInterfaceUntilItsQuestIsDone() throws IOException {
        ServerPlayer player = player("quester", 9040);
        ServerQuestFile before = ServerQuestFile.INSTANCE;
        ServerQuestFile.INSTANCE = new ServerQuestFile();
        Quest automated = new Quest(0x1a2b, "Automated Trading");
        List.of(automated, new Quest(0x10, "Twins"), new Quest(0x9, "Twins")).forEach(ServerQuestFile.INSTANCE::add);
        try {
            assertEquals(true, placeT2(player, 0), "gating off");
            String t2 = "the Auto Trade Interface";
            String locked = "Complete the quest \"Automated Trading\" to place " + t2 + ".";
            assertEquals(locked, refused("t2=Automated Trading", player, () -> {
                TeamData.get(player).setCompleted(automated, true);
                assertEquals(true, placeT2(player, 2));
                ModContainer ftb = ModList.get().remove(FtbQuestsCompat.MOD_ID);
                try {
                    assertEquals(false, placeT2(player, 4));
                    assertEquals("The Auto Trade Interface is quest-gated, but FTB Quests is not installed.", lastMessage(player));
                } finally {
                    ModList.get().add(ftb);
                }
            }));
            assertEquals("The Auto Trade Interface requires the quest \"Twins\", but that name matches several quests: id:10, id:9",
                    refused("t2=Twins", player, () -> { }));
            assertEquals("The Auto Trade Interface requires the quest \"Nobody's\", which could not be found.",
                    refused("t2=Nobody's", player, () -> { }));
            assertEquals("Complete the quest \"Twins\" to place " + t2 + ".", refused("t2=id:0x9", player, () -> { }));
        } finally {
            ServerQuestFile.INSTANCE = before;
            TeamData.get(player).setCompleted(automated, false);
        }
    }

    /** Tries to place a T2 at the given x offset; whether it stood there afterwards. */
    private static boolean placeT2(ServerPlayer player, int dx) {
        BlockPos pos = new BlockPos(9040 + dx, 64, 0);
        use(player, new ItemStack(ModContent.AUTO_TRADE_INTERFACE_ITEM.get()), pos);
        return level().getBlockEntity(pos) instanceof TradingMachineBlockEntity;
    }

    /**
     * With gating on and the given requirement in the config file, a T2 placement is refused; then
     * the rest runs and the file is put back. Returns the refusal message.
     */
    private static String refused(String requirement, ServerPlayer player, Runnable rest) throws IOException {
        Path file = FMLPaths.CONFIGDIR.get().resolve("metrading-synced.toml");
        String first = Files.readString(file);
        try {
            Files.writeString(file, first.replace("enabled = false", "enabled = true")
                    .replace("requirements = []", "requirements = [\"" + requirement + "\"]"));
            TestHost.launcher().tick();
            assertEquals(false, placeT2(player, 6));
            String message = lastMessage(player);
            rest.run();
            return message;
        } finally {
            Files.writeString(file, first);
            TestHost.launcher().tick();
        }
    }
}
