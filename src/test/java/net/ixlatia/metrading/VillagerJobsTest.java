/*
 * Plays the villager carrier and the three machine tiers on the shared booted server through the
 * Play helpers. Villagers are spawned with one offer and captured with an empty carrier. Using the
 * full carrier on a placed machine houses the villager, which the tests then release, break out,
 * save and reload. villager, capture and farmerCarrier build on each other: farmerCarrier spawns a
 * farmer and leaves its full carrier in the main hand, and use then spends that carrier on a
 * machine. Each test keeps to its own x range near 4000, and the entity searches reach only one or
 * two blocks, so one test's villagers and drops stay out of another's checks.
 */
package net.ixlatia.metrading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.ixlatia.metrading.Play.lastMessage;
import static net.ixlatia.metrading.Play.level;
import static net.ixlatia.metrading.Play.place;
import static net.ixlatia.metrading.Play.player;
import static net.ixlatia.metrading.Play.use;

import java.util.ArrayList;
import java.util.List;

import net.ixlatia.metrading.core.AutomationMode;
import net.ixlatia.metrading.core.ModContent;
import net.ixlatia.metrading.core.Nbt;
import net.ixlatia.metrading.core.TradingArrayBlockEntity;
import net.ixlatia.metrading.core.TradingMachineBlockEntity;
import net.ixlatia.metrading.core.VersionCompat;
import net.ixlatia.metrading.core.VillagerCarrierItem;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Capture, housing, release, removal, persistence and tooltips, played in the area around x = 4000. */
class VillagerJobsTest {
    /**
     * Every capture and housing goes through the main hand: capture fills it and reads it back
     * with getMainHandItem.
     */
    private static final InteractionHand HAND = InteractionHand.MAIN_HAND;

    /**
     * Spawns a working villager and adds it to the level. Its one offer trades 15 emeralds for 3
     * bread, with 12 uses, 2 experience and a 0.05 price multiplier, so a housed villager always
     * has a trade to show.
     */
    private static Villager villager(ResourceKey<VillagerProfession> profession, BlockPos at) {
        Villager villager = EntityTypes.VILLAGER.create(level(), EntitySpawnReason.LOAD);
        villager.setVillagerData(villager.getVillagerData().withProfession(level().registryAccess(), profession));
        villager.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 15), new ItemStack(Items.BREAD, 3), 12, 2, 0.05f));
        // Centring on the block at x + 0.5 and z + 0.5 makes blockPosition() equal the given
        // position, which inWorld's box is built around.
        villager.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        level().addFreshEntity(villager);
        return villager;
    }

    /** The player uses an empty carrier on the villager; what is left in hand. */
    private static ItemStack capture(ServerPlayer player, Villager villager) {
        // A new empty carrier is put in hand on each call, so a refusal leaves it empty. A capture
        // leaves the same hand holding a full carrier.
        player.setItemInHand(HAND, new ItemStack(ModContent.VILLAGER_CARRIER.get()));
        player.interactOn(villager, HAND);
        return player.getMainHandItem();
    }

    /**
     * The farmer is spawned at the given spot and caught straight away; callers pass a position a
     * few blocks above the machine they then use the carrier on.
     */
    private static ItemStack farmerCarrier(ServerPlayer player, BlockPos at) {
        return capture(player, villager(VillagerProfession.FARMER, at));
    }

    /**
     * Searches one block around the villager's own block position. A captured villager has left
     * the level, so it is not in the list even though its last position is still inside the box.
     */
    private static boolean inWorld(Villager villager) {
        return level().getEntitiesOfClass(Villager.class, new AABB(villager.blockPosition()).inflate(1)).contains(villager);
    }

    /**
     * The two-block reach covers a villager released one block above the machine. For example, one
     * at 4040.5, 65, 0.5 is found around the machine at 4040, 64, 0.
     */
    private static <T extends net.minecraft.world.entity.Entity> List<T> near(Class<T> type, BlockPos pos) {
        return level().getEntitiesOfClass(type, new AABB(pos).inflate(2));
    }

    /**
     * Each refused villager is checked to still be in the world, and the carrier in hand to still
     * be empty.
     */
    @Test
    void anEmptyCarrierCapturesOnlyEmployedAdults() {
        ServerPlayer player = player("capturer", 4000);
        Villager farmer = villager(VillagerProfession.FARMER, new BlockPos(4000, 64, 0));
        ItemStack full = capture(player, farmer);
        // A successful capture leaves the carrier item in hand, but no longer empty.
        assertTrue(full.is(ModContent.VILLAGER_CARRIER.get()) && !VillagerCarrierItem.isEmptyCarrier(full));
        assertFalse(inWorld(farmer));
        assertEquals("Villager captured.", lastMessage(player));

        // The baby stands three blocks from the farmer's spot, outside inWorld's one-block box
        // around the first villager.
        Villager baby = villager(VillagerProfession.FARMER, new BlockPos(4003, 64, 0));
        baby.setBaby(true);
        assertTrue(VillagerCarrierItem.isEmptyCarrier(capture(player, baby)));
        assertEquals("Baby villagers and villagers that are trading cannot be captured.", lastMessage(player));
        assertTrue(inWorld(baby));
        Villager trading = villager(VillagerProfession.FARMER, new BlockPos(4004, 64, 0));
        // Giving the villager a trading partner makes it count as trading, so it is refused in the
        // same way as the baby.
        trading.setTradingPlayer(player);
        assertTrue(VillagerCarrierItem.isEmptyCarrier(capture(player, trading)));
        assertTrue(inWorld(trading));
        // Both the nitwit and the villager without a profession must be refused with the same
        // message prefix.
        for (ResourceKey<VillagerProfession> jobless : List.of(VillagerProfession.NITWIT, VillagerProfession.NONE)) {
            Villager refused = villager(jobless, new BlockPos(4006, 64, 0));
            assertTrue(VillagerCarrierItem.isEmptyCarrier(capture(player, refused)));
            assertTrue(lastMessage(player).startsWith("Villager refused: it needs a profession"));
            assertTrue(inWorld(refused));
        }
    }

    @Test
    void aFullCarrierHousesItsVillagerInEachTier() {
        ServerPlayer player = player("houser", 4020);
        List<TradingMachineBlockEntity> machines = new ArrayList<>();
        // The tiers in order T1, T2 and T3 are placed at x = 4020, 4022 and 4024, two blocks
        // apart, and each takes one farmer.
        List<ItemLike> tiers = List.of(ModContent.TRADE_INTERFACE_ITEM.get(), ModContent.AUTO_TRADE_INTERFACE_ITEM.get(),
                ModContent.TRADING_ARRAY_ITEM.get());
        for (int i = 0; i < tiers.size(); i++) {
            BlockPos pos = new BlockPos(4020 + 2 * i, 64, 0);
            TradingMachineBlockEntity machine = place(player, tiers.get(i), pos);
            assertEquals(InteractionResult.SUCCESS, use(player, farmerCarrier(player, pos.above(3)), pos));
            assertTrue(VillagerCarrierItem.isEmptyCarrier(player.getMainHandItem()) && machine.hasVillager());
            machines.add(machine);
        }
        // Only the last message is read, so this checks the wording sent after the third round,
        // which housed the villager in the Trading Array.
        assertEquals("Villager housed in the Trading Array.", lastMessage(player));

        BlockPos t1 = new BlockPos(4020, 64, 0);
        // A second villager for the full T1 gives FAIL and leaves the carrier in hand still full.
        assertEquals(InteractionResult.FAIL, use(player, farmerCarrier(player, t1.above(3)), t1));
        assertFalse(VillagerCarrierItem.isEmptyCarrier(player.getMainHandItem()));

        BlockPos t3 = new BlockPos(4024, 64, 0);
        // Five more rounds on the array, which already holds one villager from the loop above,
        // bring it to 6 villagers; the seventh attempt must then fail.
        for (int housed = 1; housed < 6; housed++) {
            assertEquals(InteractionResult.SUCCESS, use(player, farmerCarrier(player, t3.above(3)), t3));
        }
        assertEquals(6, machines.get(2).occupiedSlots());
        assertEquals(InteractionResult.FAIL, use(player, farmerCarrier(player, t3.above(3)), t3));
        assertFalse(VillagerCarrierItem.isEmptyCarrier(player.getMainHandItem()));
    }

    @Test
    void villagersLeaveBySneakingOrWhenTheMachineIsBroken() {
        ServerPlayer player = player("releaser", 4040);
        BlockPos t1 = new BlockPos(4040, 64, 0);
        TradingMachineBlockEntity machine = place(player, ModContent.TRADE_INTERFACE_ITEM.get(), t1);
        use(player, farmerCarrier(player, t1.above(4)), t1);
        // Sneaking while using the machine with an empty hand releases the villager. The shift
        // state is cleared right after so later uses house villagers again.
        player.setShiftKeyDown(true);
        use(player, ItemStack.EMPTY, t1);
        player.setShiftKeyDown(false);
        assertFalse(machine.hasVillager());
        assertEquals("Villager released.", lastMessage(player));
        List<Villager> released = near(Villager.class, t1);
        assertEquals(1, released.size());
        // The villager is set down on the block above the machine, centred: 4040 + 0.5, 64 + 1, 0
        // + 0.5.
        assertEquals(new Vec3(4040.5, 65, 0.5), released.get(0).position());

        // The released villager is caught again and put back, so breaking the block below has a
        // villager to let out.
        use(player, capture(player, released.get(0)), t1);
        assertTrue(machine.hasVillager());
        // Breaking a T1 that holds a villager clears the block and leaves exactly one villager
        // beside it.
        player.destroyBlock(t1);
        assertTrue(level().getBlockState(t1).isAir());
        assertEquals(1, near(Villager.class, t1).size());

        // A Trading Array with two villagers that still owes three bread from an older save.
        BlockPos t3 = new BlockPos(4050, 64, 0);
        // The array stands ten blocks from the T1, so the two-block searches around each one don't
        // overlap.
        TradingArrayBlockEntity array = place(player, ModContent.TRADING_ARRAY_ITEM.get(), t3);
        use(player, farmerCarrier(player, t3.above(4)), t3);
        use(player, farmerCarrier(player, t3.above(4)), t3);
        // The array is saved, the second slot's tag is given a pending output of 3 bread, and the
        // tag is loaded back in.
        CompoundTag saved = array.saveCustomOnly(level().registryAccess());
        Nbt.getCompound(Nbt.getList(saved, "slots"), 1).put("pending_output",
                VersionCompat.saveStack(new ItemStack(Items.BREAD, 3), level().registryAccess()));
        array.loadCustomOnly(VersionCompat.input(saved, level().registryAccess()));
        player.destroyBlock(t3);
        assertTrue(level().getBlockState(t3).isAir());
        // Breaking the array must drop both villagers as full carriers plus the 3 owed bread, and
        // must spawn no villager.
        List<ItemStack> drops = near(ItemEntity.class, t3).stream().map(ItemEntity::getItem).toList();
        assertEquals(2, drops.stream().filter(stack -> stack.is(ModContent.VILLAGER_CARRIER.get())
                && !VillagerCarrierItem.isEmptyCarrier(stack)).count());
        assertEquals(3, drops.stream().filter(stack -> stack.is(Items.BREAD)).mapToInt(ItemStack::getCount).sum());
        assertTrue(near(Villager.class, t3).isEmpty());

        // A machine latched for manual recovery refuses its removal and is put back with its data.
        BlockPos latched = new BlockPos(4045, 70, 0);
        // This machine sits at y = 70, apart from the other machines tested here.
        TradingMachineBlockEntity locked = place(player, ModContent.TRADE_INTERFACE_ITEM.get(), latched);
        use(player, farmerCarrier(player, latched.above(4)), latched);
        // The unsafe_latched flag is set in the saved tag, and the tag is loaded back into the
        // same machine.
        CompoundTag data = locked.saveCustomOnly(level().registryAccess());
        data.putBoolean("unsafe_latched", true);
        locked.loadCustomOnly(VersionCompat.input(data, level().registryAccess()));
        player.destroyBlock(latched);
        // After the break the position holds a new block entity that still has the villager, which
        // shows the machine was put back with its data.
        assertTrue(level().getBlockEntity(latched) instanceof TradingMachineBlockEntity restored
                && restored != locked && restored.hasVillager());
    }

    @Test
    void aSavedMachineLoadsWithItsVillagerOffersSettingsAndClocks() {
        ServerPlayer player = player("saver", 4060);
        BlockPos pos = new BlockPos(4060, 64, 0);
        TradingMachineBlockEntity machine = place(player, ModContent.AUTO_TRADE_INTERFACE_ITEM.get(), pos);
        // The librarian ends up with two offers: the bread offer added by villager, and 6 bread
        // for one emerald added here.
        Villager villager = villager(VillagerProfession.LIBRARIAN, pos.above(4));
        villager.getOffers().add(new MerchantOffer(new ItemCost(Items.BREAD, 6), new ItemStack(Items.EMERALD), 16, 2, 0.05f));
        TestHost.launcher().tick();
        use(player, capture(player, villager), pos);
        // Mode, stock target, one offer's mode and its pattern flag are all set, so the reload
        // check below covers each of them.
        machine.setMode(AutomationMode.STOCK_KEEPING);
        machine.setStockTarget(500);
        machine.setOfferMode(0, 1, AutomationMode.CONTINUOUS);
        machine.setOfferPatternEnabled(0, 1, true);
        String status = machine.status().getString();
        // The status line carries lastRestock equal to the current game time; comparing whole
        // status strings after the reload therefore also checks the clock.
        assertTrue(status.contains("lastRestock=" + level().getGameTime()), status);

        // The full save includes the position. The copy is loaded into a fresh T2 three blocks
        // east, placed with update flag 3.
        CompoundTag saved = machine.saveWithFullMetadata(level().registryAccess());
        BlockPos elsewhere = pos.offset(3, 0, 0);
        level().setBlock(elsewhere, ModContent.AUTO_TRADE_INTERFACE.get().defaultBlockState(), 3);
        TradingMachineBlockEntity loaded = (TradingMachineBlockEntity) level().getBlockEntity(elsewhere);
        loaded.loadWithComponents(VersionCompat.input(saved, level().registryAccess()));
        // The reloaded machine must give the same status text and the same configuration for offer
        // (0, 1).
        assertEquals(status, loaded.status().getString());
        assertEquals(machine.offerConfiguration(0, 1), loaded.offerConfiguration(0, 1));
        CompoundTag resaved = loaded.saveWithFullMetadata(level().registryAccess());
        // Both saves name different positions, so x, y and z are dropped; every other key must
        // match exactly.
        for (String key : List.of("x", "y", "z")) {
            saved.remove(key);
            resaved.remove(key);
        }
        assertEquals(saved, resaved);
    }

    @Test
    void tooltipsReadAsTheLanguageFileSays() {
        ServerPlayer player = player("reader", 4080);
        ItemStack carrier = new ItemStack(ModContent.VILLAGER_CARRIER.get());
        assertEquals(List.of("Villager Carrier", "Empty. Use on an adult villager with a profession to capture it."), tooltip(carrier));
        // Only the second line is checked; it is the text for a carrier holding a villager.
        assertEquals("Holds a villager. Use on a Trade Interface, Auto Trade Interface or Trading Array to house it.",
                tooltip(farmerCarrier(player, new BlockPos(4080, 64, 0))).get(1));
        assertEquals(List.of("ME Trade Interface", "Tier 1: houses one villager and trades with it directly through the ME network."),
                tooltip(new ItemStack(ModContent.TRADE_INTERFACE_ITEM.get())));
        assertTrue(tooltip(new ItemStack(ModContent.AUTO_TRADE_INTERFACE_ITEM.get())).get(1).startsWith("Tier 2: houses one villager;"));
        assertTrue(tooltip(new ItemStack(ModContent.TRADING_ARRAY_ITEM.get())).get(1).startsWith("Tier 3: houses up to six villagers;"));

        ItemStack card = new ItemStack(ModContent.ARRAY_LINK_CARD.get());
        assertEquals(List.of("Array Link Card", "Blank. Use on a Trading Array to bind this card to it."), tooltip(card));
        BlockPos t3 = new BlockPos(4082, 64, 0);
        place(player, ModContent.TRADING_ARRAY_ITEM.get(), t3);
        // Using the blank card on the array binds it, and the bound card is read from the main
        // hand.
        use(player, card, t3);
        assertEquals(List.of("Array Link Card", "Bound to the Trading Array at 4082, 64, 0",
                "Use on an Array Link to pair it with this Trading Array."), tooltip(player.getMainHandItem()));
    }

    /** The name line, then the item's own lines, as the game builds a tooltip. */
    private static List<String> tooltip(ItemStack stack) {
        // The hover name comes first, as in the game. The item then appends its lines with an
        // empty context, default display and the normal (not advanced) flag.
        List<String> lines = new ArrayList<>(List.of(stack.getHoverName().getString()));
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT,
                line -> lines.add(line.getString()), TooltipFlag.NORMAL);
        return lines;
    }
}
