/*
 * Exercises the trading machines against a live AE2 grid inside the booted test server. Each test
 * places blocks with place() and builds a farmer's saved data with villager(), then houses that
 * villager in a machine and attaches an energy cell and a drive through network(). It then
 * advances the server with tickUntil() and reads the grid's stock through storage() and count(),
 * or the first slot's status through slotText(). Each test uses its own x area, so machines from
 * different tests are never adjacent.
 */
package net.ixlatia.metrading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.crafting.pattern.AEProcessingPattern;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.ixlatia.metrading.config.TradingConfig;
import net.ixlatia.metrading.core.AutomationMode;
import net.ixlatia.metrading.core.ModContent;
import net.ixlatia.metrading.core.TradePatternDetails;
import net.ixlatia.metrading.core.TradingArrayBlockEntity;
import net.ixlatia.metrading.core.TradingBlockEntity;
import net.ixlatia.metrading.core.TradingMachineBlockEntity;
import net.ixlatia.metrading.core.VersionCompat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Jobs 5 and 6 in area x = 5000: machines on a live grid of energy cell, drive and 64k cell. */
class Ae2JobsTest {
    /**
     * The overworld of the shared test host, taken once when the class loads; every helper and
     * test works in it.
     */
    private static final ServerLevel LEVEL = TestHost.launcher().server().overworld();

    /** A farmer whose offers each sell the given stack for one emerald. */
    private static CompoundTag villager(ItemStack... results) {
        // create only builds the entity. It is never added to the level; it is only saved into
        // data.
        Villager villager = EntityTypes.VILLAGER.create(LEVEL, EntitySpawnReason.LOAD);
        villager.setVillagerData(villager.getVillagerData().withProfession(LEVEL.registryAccess(), VillagerProfession.FARMER));
        // Clearing first leaves exactly one offer per argument, in argument order, so offer index
        // i sells results[i].
        villager.getOffers().clear();
        for (ItemStack result : results) {
            // Each offer costs one emerald and has 12 uses, 2 experience and a 0.05 price
            // multiplier.
            villager.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), result, 12, 2, 0.05f));
        }
        CompoundTag data = new CompoundTag();
        // The test stops here if the entity cannot be saved, because the machine's houseVillager
        // is given this data.
        assertTrue(VersionCompat.saveEntity(villager, data));
        return data;
    }

    @SuppressWarnings("unchecked")
    private static <T> T place(BlockPos pos, Block block) {
        LEVEL.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        // The cast is unchecked. A block entity of another type raises ClassCastException at the
        // caller's assignment, and a block without an entity yields null.
        return (T) LEVEL.getBlockEntity(pos);
    }

    /** Energy cell south (unless left out) and a drive with a 64k cell east of the machine. */
    private static void network(BlockPos machine, boolean powered) {
        // Leaving the cell out gives an unpowered grid, which lets a test see the waiting state
        // before power arrives.
        if (powered) place(machine.south(), AEBlocks.CREATIVE_ENERGY_CELL.block());
        DriveBlockEntity drive = place(machine.east(), AEBlocks.DRIVE.block());
        // insertItem returns what it could not take; an empty remainder means slot 0 accepted the
        // 64k cell.
        assertTrue(drive.getInternalInventory().insertItem(0, AEItems.ITEM_CELL_64K.stack(), false).isEmpty());
    }

    private static void tickUntil(BooleanSupplier done, int maxTicks) {
        // The loop stops as soon as the condition holds, so a test waits only as long as it needs,
        // up to maxTicks server ticks.
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) TestHost.launcher().tick();
        // The condition is checked once more after the loop, so one first met on the final tick
        // still passes; the failure message reports the tick budget.
        assertTrue(done.getAsBoolean(), "not reached in " + maxTicks + " ticks");
    }

    private static MEStorage storage(TradingMachineBlockEntity machine) {
        // The whole grid's inventory is read through the machine's node, so items anywhere on the
        // grid count.
        IGridNode node = machine.getGridNode(null);
        return node.getGrid().getStorageService().getInventory();
    }

    private static long count(TradingMachineBlockEntity machine, Item item) {
        return storage(machine).getAvailableStacks().get(AEItemKey.of(item));
    }

    private static String slotText(TradingMachineBlockEntity machine) {
        // Only the first slot's diagnostics are read, and the tests compare just their opening
        // words.
        return machine.configurationState(UUID.randomUUID(), machine.getBlockPos(), "").slots().get(0).diagnostics();
    }

    @Test
    void directTradesPayFromAndDeliverToTheGrid() {
        BlockPos pos = new BlockPos(5000, 70, 0);
        // A player nearby keeps the area loaded, so the machines tick.
        Play.player("trader", 5000);
        TradingBlockEntity t1 = place(pos, ModContent.TRADE_INTERFACE.get());
        assertTrue(t1.houseVillager(villager(new ItemStack(Items.BREAD))));
        // The drive is attached but there is no energy cell yet, so the slot reports that it is
        // waiting for the network.
        network(pos, false);
        tickUntil(() -> slotText(t1).startsWith("Waiting for AE2 network"), 200);

        // A second machine on the same grid, whose villager sells a Mending book, must never trade.
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        ItemEnchantments.Mutable mending = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        mending.set(LEVEL.registryAccess().holderOrThrow(Enchantments.MENDING), 1);
        book.set(DataComponents.STORED_ENCHANTMENTS, mending.toImmutable());
        // Two blocks east puts this machine beside the drive at pos.east(), so it shares t1's grid
        // and its emeralds.
        TradingBlockEntity bookSeller = place(pos.relative(Direction.EAST, 2), ModContent.TRADE_INTERFACE.get());
        assertTrue(bookSeller.houseVillager(villager(book)));

        // Power arrives only now, and the node must turn active within two ticks before emeralds
        // can be inserted.
        place(pos.south(), AEBlocks.CREATIVE_ENERGY_CELL.block());
        tickUntil(() -> t1.getGridNode(null).isActive(), 2);
        // All 64 emeralds must be accepted, which fixes the starting count that the trade
        // arithmetic below counts down from.
        assertEquals(64L, storage(t1).insert(AEItemKey.of(Items.EMERALD), 64L, Actionable.MODULATE, IActionSource.empty()));

        // Each one-emerald trade costs ceil(1 x 1.25) = 2 emeralds, and trades are a cooldown apart.
        long[] at = new long[3];
        for (int bread = 1; bread <= 2; bread++) {
            long wanted = bread;
            tickUntil(() -> count(t1, Items.BREAD) == wanted, 300);
            at[bread] = LEVEL.getGameTime();
            // After bread n the grid holds 64 - 2n emeralds: 62 after the first trade and 60 after
            // the second.
            assertEquals(64L - 2L * bread, count(t1, Items.EMERALD));
        }
        int cooldown = TradingConfig.VILLAGER_COOLDOWN_TICKS.get();
        // The gap between the two trades must be at least the configured cooldown and shorter than
        // the cooldown plus one machine tick interval.
        assertTrue(at[2] - at[1] >= cooldown && at[2] - at[1] < cooldown + TradingConfig.MACHINE_TICK_INTERVAL.get());

        // Stock keeping trades up to the target and then stops.
        t1.setOfferMode(0, 0, AutomationMode.STOCK_KEEPING);
        // With 2 bread already stored and a target of 3, exactly one more trade runs before the
        // slot reports that the target is reached.
        t1.setOfferStockTarget(0, 0, 3L);
        tickUntil(() -> slotText(t1).startsWith("Stock target reached"), 300);
        assertEquals(3L, count(t1, Items.BREAD));

        // A denied result id is not traded either.
        t1.setOfferMode(0, 0, AutomationMode.CONTINUOUS);
        // The denial is set inside a try whose finally empties the list again, so a failure here
        // does not leave bread denied for later tests.
        TradingConfig.DENIED_RESULTS.set(List.of("minecraft:bread"));
        try {
            tickUntil(() -> slotText(t1).startsWith("Trade blocked by configuration"), 300);
        } finally {
            TradingConfig.DENIED_RESULTS.set(List.of());
        }
        assertEquals(3L, count(t1, Items.BREAD));
        // 58 = 64 - 3 x 2: three trades in all, none after the denial, and none by the book
        // seller.
        assertEquals(58L, count(t1, Items.EMERALD));
        // This is checked after the denied list has been emptied again, so the book seller's block
        // comes from a rule other than DENIED_RESULTS.
        assertTrue(slotText(bookSeller).startsWith("Trade blocked by configuration"));
        assertEquals(0L, count(bookSeller, Items.ENCHANTED_BOOK));
    }

    @Test
    void patternProvidersAdvertiseAndTradePushedPatterns() {
        BlockPos pos = new BlockPos(5100, 70, 0);
        // A player nearby keeps the area loaded, so the machines tick.
        Play.player("provider", 5100);
        CompoundTag twoOffers = villager(new ItemStack(Items.BREAD), new ItemStack(Items.COOKED_BEEF));
        TradingBlockEntity t1 = place(pos.relative(Direction.WEST, 4), ModContent.TRADE_INTERFACE.get());
        assertTrue(t1.houseVillager(twoOffers));
        // A Trade Interface with pattern mode switched on still advertises no patterns.
        t1.setOfferPatternEnabled(0, 0, true);
        assertEquals(List.of(), t1.getAvailablePatterns());

        TradingBlockEntity t2 = place(pos, ModContent.AUTO_TRADE_INTERFACE.get());
        assertTrue(t2.houseVillager(twoOffers));
        // Both offers of the Auto Trade Interface are enabled, which gives it two patterns.
        t2.setOfferPatternEnabled(0, 0, true);
        t2.setOfferPatternEnabled(0, 1, true);
        TradingArrayBlockEntity t3 = place(pos.relative(Direction.WEST, 8), ModContent.TRADING_ARRAY.get());
        assertTrue(t3.houseVillager(0, twoOffers) && t3.houseVillager(4, twoOffers));
        // Only offer 1 of the villager at index 4 is enabled, so the array advertises one pattern
        // although it houses two villagers.
        t3.setOfferPatternEnabled(4, 1, true);
        assertEquals(2, t2.getAvailablePatterns().size());
        assertEquals(1, t3.getAvailablePatterns().size());
        t2.getAvailablePatterns().forEach(pattern -> assertInstanceOf(AEProcessingPattern.class, pattern));

        network(pos, true);
        // Waits until t2 no longer reports busy after joining the powered grid.
        tickUntil(() -> !t2.isBusy(), 200);
        IPatternDetails bread = t2.getAvailablePatterns().get(0);
        IPatternDetails.IInput input = bread.getInputs()[0];
        // Each bread trade asks for its one input with a multiplier of 2.
        assertEquals(2L, input.getMultiplier());
        KeyCounter wrong = new KeyCounter();
        wrong.add(input.getPossibleInputs()[0].what(), 1L);
        // With one unit less than the multiplier, the push is refused and the counter keeps its
        // single unit.
        assertFalse(t2.pushPattern(bread, new KeyCounter[] {wrong}));
        assertEquals(1L, wrong.get(input.getPossibleInputs()[0].what()));
        KeyCounter exact = new KeyCounter();
        exact.add(input.getPossibleInputs()[0].what(), 2L);
        // Even the exact amount is refused when the pattern belongs to the Trading Array and not
        // to t2.
        assertFalse(t2.pushPattern(t3.getAvailablePatterns().get(0), new KeyCounter[] {exact}));

        // On success the machine takes the inputs, which drains the counter, and the bread reaches
        // the grid within five ticks.
        assertTrue(t2.pushPattern(bread, new KeyCounter[] {exact}));
        assertTrue(exact.isEmpty());
        tickUntil(() -> count(t2, Items.BREAD) == 1L, 5);
    }

    private static void useBlankPattern(ServerPlayer player, BlockPos at) {
        // A fresh blank pattern is used each time; the stack left in the main hand afterwards is
        // what the test inspects.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModContent.TRADE_PATTERN.get()));
        // Clicks the north face at the block's centre, as a player using the item on the machine
        // would.
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(at), Direction.NORTH, at, false));
    }

    @Test
    void blankTradePatternIsEncodedOnlyByPatternMachines() {
        BlockPos pos = new BlockPos(5200, 70, 0);
        // The player is built directly rather than joined through the host; it stands two blocks
        // south of the first machine.
        ServerPlayer player = new ServerPlayer(LEVEL, UUID.randomUUID(), "pattern-user");
        player.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 2.5);
        TradingBlockEntity t1 = place(pos, ModContent.TRADE_INTERFACE.get());
        assertTrue(t1.houseVillager(villager(new ItemStack(Items.BREAD))));
        useBlankPattern(player, pos);
        assertEquals("Trade patterns need an Auto Trade Interface or a Trading Array.",
                player.overlayMessages().get(0).getString());
        // The refusal leaves the pattern blank, with no pattern data component written.
        assertFalse(player.getMainHandItem().has(ModContent.TRADE_PATTERN_DATA.get()));

        TradingBlockEntity t2 = place(pos.relative(Direction.EAST, 2), ModContent.AUTO_TRADE_INTERFACE.get());
        assertTrue(t2.houseVillager(villager(new ItemStack(Items.BREAD))));
        useBlankPattern(player, pos.relative(Direction.EAST, 2));
        // The now-encoded item in the hand decodes through AE2 as a processing pattern.
        IPatternDetails encoded = PatternDetailsHelper.decodePattern(player.getMainHandItem(), LEVEL);
        assertInstanceOf(AEProcessingPattern.class, encoded);
        // The binding read from the definition ties the pattern to t2's configuration id.
        assertEquals(new TradePatternDetails.Binding(t2.configurationId(), -1, 0),
                TradePatternDetails.binding(encoded.getDefinition()));
    }
}
