/*
 * Game tests that place the mod's trading blocks in a test structure, feed them serialized
 * villagers or hand-edited saved data, and assert on what the blocks report, save or drop. Most
 * tests follow one path: build a villager, serialize it with VersionCompat.saveEntity, and house
 * it. They then either save the block entity to a CompoundTag, edit keys such as
 * transaction_journal or pending_output, and load it back, or remove the block and count the
 * entities left in a box around it. The live-network tests put an energy cell and a drive beside
 * the machine, stock emeralds once its grid node is active, and poll AE2 storage until traded
 * bread appears. Shared helpers build journal tags, Easy Villagers items and a named farmer with
 * one emerald and bread offer.
 */
package net.ixlatia.metrading.gametest;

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

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.ixlatia.metrading.compat.EasyVillagersCompat;
import net.ixlatia.metrading.core.ArrayLinkBlockEntity;
import net.ixlatia.metrading.core.ArrayLinkCardItem;
import net.ixlatia.metrading.core.ArrayLinkSecurity;
import net.ixlatia.metrading.core.AutomationMode;
import net.ixlatia.metrading.core.ModContent;
import net.ixlatia.metrading.core.Nbt;
import net.ixlatia.metrading.core.StackData;
import net.ixlatia.metrading.core.TradePatternDetails;
import net.ixlatia.metrading.core.TradingArrayBlockEntity;
import net.ixlatia.metrading.core.TradingBlockEntity;
import net.ixlatia.metrading.core.TradingMachineBlockEntity;
import net.ixlatia.metrading.core.VersionCompat;
import net.ixlatia.metrading.network.ConfigStatePayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/** Regression coverage for trade mechanics, tiers, security, and persistence. */
public final class TradingGameTests {
    /**
     * Position relative to the test structure: helper.setBlock and blockEntity take relative
     * positions, and absolutePos converts to world coordinates for entity searches and for block
     * entities built by hand. buildAe2Network fills its south and east neighbours, so the
     * live-network tests place nothing else.
     */
    private static final BlockPos MACHINE_POS = new BlockPos(1, 1, 1);

    /**
     * Exercises the ownership rules alone, with no blocks placed. Binding passes only when the two
     * ids agree. Pairing is checked against an all-owner baseline with one argument swapped at a
     * time; the failure messages tie the first position to the Link owner and the second to the
     * card owner. The final call keeps a mismatched first argument but sets the flag to true and
     * changes the last argument, and it is expected to pass.
     */
    @ModGameTest(timeoutTicks = 40)
    public static void arrayLinkOwnershipChecksFailClosed(GameTestHelper helper) {
        // Fresh random ids, one standing for the owner and one for a stranger.
        UUID owner = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        helper.assertTrue(ArrayLinkSecurity.mayBind(owner, owner, false),
                "Array owner could not bind a Link Card");
        helper.assertTrue(!ArrayLinkSecurity.mayBind(owner, other, false),
                "Non-owner could bind a Link Card");
        helper.assertTrue(ArrayLinkSecurity.mayPair(
                owner, owner, owner, owner, false),
                "Owner-compatible Link and array could not pair");
        // Only the second argument differs from the passing baseline above, so this refusal comes
        // from that position alone.
        helper.assertTrue(!ArrayLinkSecurity.mayPair(
                owner, other, owner, owner, false),
                "Card owner mismatch bypassed pairing checks");
        // Only the first argument differs from the baseline this time.
        helper.assertTrue(!ArrayLinkSecurity.mayPair(
                other, owner, owner, owner, false),
                "Foreign Link owner bypassed pairing checks");
        // Flag true and last argument changed to the stranger; this combination must be accepted
        // even though the first argument still differs from the rest.
        helper.assertTrue(ArrayLinkSecurity.mayPair(
                other, owner, owner, other, true),
                "Operator override failed for otherwise consistent target/card ownership");
        helper.succeed();
    }

    /**
     * Binds a card to an array, pairs a Link with it, and checks that the pairing survives a save
     * and load of the Link. It then replaces the array with a new block at the same coordinates
     * and expects the Link to refuse it by identity rather than by position.
     */
    @ModGameTest(timeoutTicks = 80)
    public static void arrayLinkCardPersistsAndRejectsReplacementArray(GameTestHelper helper) {
        BlockPos linkPos = new BlockPos(3, 1, 1);
        helper.setBlock(MACHINE_POS, ModContent.TRADING_ARRAY.get());
        helper.setBlock(linkPos, ModContent.ARRAY_LINK.get());
        TradingArrayBlockEntity array = TestSupport.blockEntity(helper, MACHINE_POS);
        ArrayLinkBlockEntity link = TestSupport.blockEntity(helper, linkPos);
        Player owner = TestSupport.creativePlayer(helper);
        // Both blocks get the same owner so that bind and pair see matching ownership, as in the
        // baseline of the previous test.
        array.setOwner(owner);
        link.setOwner(owner);

        ItemStack card = new ItemStack(ModContent.ARRAY_LINK_CARD.get());
        // bind takes the array object itself, so the card is filled from the block entity and the
        // test never supplies an id by hand.
        helper.assertTrue(ArrayLinkCardItem.bind(card, owner, array),
                "Owner could not bind a Link Card without raw identifiers");
        helper.assertTrue(link.pair(card, owner) && link.resolveTarget() == array,
                "Array Link did not resolve the physically selected array");

        // The tag is captured before unlink, so the resolve check after load can pass only through
        // what the saved tag carries, not through state left behind by pair.
        CompoundTag persisted = TestSupport.save(link, helper);
        link.unlink();
        TestSupport.load(link, persisted, helper);
        helper.assertTrue(link.resolveTarget() == array,
                "Persisted Array Link binding did not resolve after reload");

        // The old array's configuration id is kept so the replacement can be shown to differ from
        // it.
        UUID oldIdentity = array.configurationId();
        // Setting air and then the array again removes the old block entity and creates a fresh
        // one at the same coordinates.
        helper.setBlock(MACHINE_POS, Blocks.AIR);
        helper.setBlock(MACHINE_POS, ModContent.TRADING_ARRAY.get());
        TradingArrayBlockEntity replacement = TestSupport.blockEntity(helper, MACHINE_POS);
        // The replacement gets the same owner, so a refusal below cannot be explained by an
        // ownership mismatch and must come from the changed identity.
        replacement.setOwner(owner);
        helper.assertTrue(!oldIdentity.equals(replacement.configurationId()),
                "Replacement test array unexpectedly reused the target identity");
        // Both conditions must hold: the target resolves to nothing, and the diagnostic text
        // contains the word identity.
        helper.assertTrue(link.resolveTarget() == null
                        && link.diagnostic().contains("identity"),
                "Link accepted a replacement block at the same coordinates");
        helper.succeed();
    }

    /**
     * Houses one named villager in a Trade Interface, removes the block, and expects the villager
     * to come back exactly once, either as a live villager or inside a dropped Villager Carrier
     * item.
     */
    @ModGameTest(timeoutTicks = 40)
    public static void removalRecoversExactlyOneSerializedVillager(GameTestHelper helper) {
        helper.setBlock(MACHINE_POS, ModContent.TRADE_INTERFACE.get());
        TradingBlockEntity machine = TestSupport.blockEntity(helper, MACHINE_POS);
        Villager villager = TestSupport.villager(helper, VillagerProfession.FARMER);
        // The custom name is the marker that both entity searches below filter on, so other
        // villagers in the level are not counted.
        villager.setCustomName(Component.literal("recovery-marker"));
        CompoundTag original = new CompoundTag();
        helper.assertTrue(VersionCompat.saveEntity(villager, original),
                "Failed to serialize test villager");
        helper.assertTrue(machine.houseVillager(original), "Machine rejected valid serialized villager");

        helper.setBlock(MACHINE_POS, Blocks.AIR);
        // AABB of a block position is its unit cube; inflate(3.0) grows it by 3 on every side,
        // giving a 7 by 7 by 7 search box centred on the machine.
        AABB bounds = new AABB(helper.absolutePos(MACHINE_POS)).inflate(3.0);
        List<Villager> released = helper.getLevel().getEntitiesOfClass(Villager.class, bounds,
                entity -> entity.hasCustomName()
                        && "recovery-marker".equals(entity.getCustomName().getString()));
        List<ItemEntity> carriers = helper.getLevel().getEntitiesOfClass(ItemEntity.class, bounds,
                entity -> {
                    // Backslash-quote pairs are stripped from the saved CustomName before
                    // comparing, so an escaped quoted form such as \"recovery-marker\" still
                    // equals the plain marker.
                    CompoundTag data = StackData.VILLAGER.read(entity.getItem());
                    return entity.getItem().is(ModContent.VILLAGER_CARRIER.get())
                            && data != null
                            && "recovery-marker".equals(Nbt.getString(data, "CustomName")
                            .replace("\\\"", ""));
                });
        // Summing both lists accepts either recovery form but fails on zero, which would mean the
        // villager was lost, and on two, which would mean it was duplicated.
        helper.assertTrue(released.size() + carriers.size() == 1,
                "Removal must produce exactly one released villager or filled recovery carrier");
        helper.succeed();
    }

    /**
     * Feeds villagers without a usable job to each of the three block types and expects every one
     * to refuse. The two interfaces get a NONE-profession villager; the array gets a nitwit.
     */
    @ModGameTest(timeoutTicks = 40)
    public static void joblessVillagersAreRejectedByEveryMachineTier(GameTestHelper helper) {
        Villager unemployed = TestSupport.villager(helper, VillagerProfession.NONE);
        CompoundTag noneData = new CompoundTag();
        helper.assertTrue(VersionCompat.saveEntity(unemployed, noneData),
                "Failed to serialize unemployed villager");

        helper.setBlock(MACHINE_POS, ModContent.TRADE_INTERFACE.get());
        TradingBlockEntity t1 = TestSupport.blockEntity(helper, MACHINE_POS);
        // Checking hasVillager as well as the return value catches a block that reports failure
        // but still keeps the villager.
        helper.assertTrue(!t1.houseVillager(noneData) && !t1.hasVillager(),
                "T1 accepted an unemployed villager");

        BlockPos t2Pos = new BlockPos(2, 1, 1);
        helper.setBlock(t2Pos, ModContent.AUTO_TRADE_INTERFACE.get());
        TradingBlockEntity t2 = TestSupport.blockEntity(helper, t2Pos);
        helper.assertTrue(!t2.houseVillager(noneData) && !t2.hasVillager(),
                "T2 accepted an unemployed villager");

        // A separate nitwit is serialized for the array; the NONE-profession tag above is used
        // only for the two interfaces.
        CompoundTag nitwitData = new CompoundTag();
        helper.assertTrue(VersionCompat.saveEntity(
                TestSupport.villager(helper, VillagerProfession.NITWIT), nitwitData),
                "Failed to serialize nitwit");
        BlockPos t3Pos = new BlockPos(3, 1, 1);
        helper.setBlock(t3Pos, ModContent.TRADING_ARRAY.get());
        TradingArrayBlockEntity t3 = TestSupport.blockEntity(helper, t3Pos);
        // occupiedSlots of zero shows the refused villager did not land in any of the array's
        // slots.
        helper.assertTrue(!t3.houseVillager(nitwitData) && t3.occupiedSlots() == 0,
                "T3 accepted a nitwit villager");
        helper.succeed();
    }

    /**
     * Houses a librarian whose only offer sells a Mending book and reads the configuration state
     * shown to players. The profession id, the offer's result text and the diagnostics line must
     * all be in player-facing form.
     */
    @ModGameTest(timeoutTicks = 40)
    public static void configurationShowsProfessionAndEnchantedBookDetails(GameTestHelper helper) {
        helper.setBlock(MACHINE_POS, ModContent.TRADE_INTERFACE.get());
        TradingBlockEntity machine = TestSupport.blockEntity(helper, MACHINE_POS);
        Villager librarian = TestSupport.villager(helper, VillagerProfession.LIBRARIAN);
        // Clearing the generated offers first leaves the Mending offer as the only entry in the
        // list.
        librarian.getOffers().clear();
        ItemStack book = TestSupport.mendingBook(helper);
        librarian.getOffers().add(TestSupport.offer(
                Items.EMERALD, 12, book, 12, 2, 0.05f));
        CompoundTag data = new CompoundTag();
        helper.assertTrue(VersionCompat.saveEntity(librarian, data), "Failed to serialize librarian");
        helper.assertTrue(machine.houseVillager(data), "Machine rejected employed librarian");

        // The single interface reports its villager as the first entry in slots; the random id,
        // position and label only fill the call's parameters.
        ConfigStatePayload.SlotState slot = machine.configurationState(
                UUID.randomUUID(), machine.getBlockPos(), "test").slots().get(0);
        helper.assertTrue("minecraft:librarian".equals(slot.professionId()),
                "Configuration did not expose librarian profession");
        // The result text must name the enchantment, not only the book item.
        helper.assertTrue(slot.offers().stream().anyMatch(offer ->
                        offer.result().contains("Mending")),
                "Configuration hid enchanted-book enchantment details: " + slot.offers());
        // Diagnostics must start with the housed and no-trades status and must not contain raw
        // lastTrade= or lastRestock= fields; the array's slotStatus does carry those fields, as
        // the persistence test below shows.
        helper.assertTrue(slot.diagnostics().startsWith("Villager housed · No trades yet · Restocked ")
                        && !slot.diagnostics().contains("lastTrade=")
                        && !slot.diagnostics().contains("lastRestock="),
                "Configuration exposed internal timestamps instead of player-facing status: "
                        + slot.diagnostics());
        helper.succeed();
    }

    /**
     * Imports an Easy Villagers item into a Trade Interface by right-click, checks that the item
     * is used up, releases the villager, and checks that name, xp, level and profession survived.
     */
    @ModGameTest(timeoutTicks = 60)
    public static void easyVillagersItemImportsIntoSingleInterface(GameTestHelper helper) {
        // Without Easy Villagers loaded there is no item to import, so the test passes at once and
        // does nothing more.
        if (!EasyVillagersCompat.isLoaded()) {
            helper.succeed();
            return;
        }
        ItemStack stack = easyVillagerStack(helper, "easy-single-marker");
        helper.setBlock(MACHINE_POS, ModContent.TRADE_INTERFACE.get());
        TradingBlockEntity machine = TestSupport.blockEntity(helper, MACHINE_POS);
        // A survival player is used so that the empty hand checked below shows the import consumed
        // the item.
        Player player = TestSupport.survivalPlayer(helper);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        // useBlock simulates the player right-clicking the machine with the stack in the main
        // hand.
        helper.useBlock(MACHINE_POS, player);
        helper.assertTrue(machine.hasVillager(),
                "Trade Interface did not import the Easy Villagers item");
        helper.assertTrue(player.getMainHandItem().isEmpty(),
                "Easy Villagers item was not consumed after successful single-interface import");
        // Release spawns the villager into the level so assertImportedVillager can find it by
        // name; the status text is added to the failure message.
        helper.assertTrue(machine.releaseVillager(null),
                "Imported villager could not be released: " + machine.status().getString());
        assertImportedVillager(helper, "easy-single-marker");
        helper.succeed();
    }

    /**
     * Removes the villager in slot 0 of an array as a carrier item and checks the item type, the
     * saved villager data on it, and that the slot is empty afterwards.
     */
    @ModGameTest(timeoutTicks = 60)
    public static void arrayRemovalReturnsFilledCarrierAndClearsSlot(GameTestHelper helper) {
        helper.setBlock(MACHINE_POS, ModContent.TRADING_ARRAY.get());
        TradingArrayBlockEntity array = TestSupport.blockEntity(helper, MACHINE_POS);
        Villager villager = testVillager(helper, "array-remove-marker");
        CompoundTag serialized = new CompoundTag();
        helper.assertTrue(VersionCompat.saveEntity(villager, serialized),
                "Failed to serialize removal test villager");
        helper.assertTrue(array.houseVillager(0, serialized), "Trading Array rejected removal test villager");

        // extractVillagerCarrier returns an ItemStack; an empty stack means nothing was removed.
        ItemStack carrier = array.extractVillagerCarrier(0);
        helper.assertTrue(!carrier.isEmpty(), "Remove action did not return a Villager Carrier");
        helper.assertTrue(carrier.is(ModContent.VILLAGER_CARRIER.get()),
                "Remove action returned the wrong item");
        helper.assertTrue(StackData.VILLAGER.has(carrier),
                "Removed carrier lost serialized villager data");
        helper.assertTrue(!array.hasVillager(0) && array.occupiedSlots() == 0,
                "Remove action did not clear exactly the selected slot");
        // A second extraction from the now empty slot must return an empty stack, so one villager
        // cannot yield two carriers.
        helper.assertTrue(array.extractVillagerCarrier(0).isEmpty(),
                "Empty slot produced a duplicate Villager Carrier");
        helper.succeed();
    }

    /**
     * Same import as the single-interface test, but into an array, which must fill exactly one
     * slot and that slot must be slot 0.
     */
    @ModGameTest(timeoutTicks = 60)
    public static void easyVillagersItemImportsIntoTradingArray(GameTestHelper helper) {
        if (!EasyVillagersCompat.isLoaded()) {
            helper.succeed();
            return;
        }
        ItemStack stack = easyVillagerStack(helper, "easy-array-marker");
        helper.setBlock(MACHINE_POS, ModContent.TRADING_ARRAY.get());
        TradingArrayBlockEntity array = TestSupport.blockEntity(helper, MACHINE_POS);
        Player player = TestSupport.survivalPlayer(helper);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        helper.useBlock(MACHINE_POS, player);
        helper.assertTrue(array.hasVillager(0),
                "Trading Array did not import into its first free slot");
        helper.assertTrue(array.occupiedSlots() == 1,
                "Trading Array import filled more than one slot");
        helper.assertTrue(player.getMainHandItem().isEmpty(),
                "Easy Villagers item was not consumed after successful array import");
        helper.assertTrue(array.releaseVillager(0, null),
                "Array-imported villager could not be released");
        assertImportedVillager(helper, "easy-array-marker");
        helper.succeed();
    }

    /**
     * Checks that a Trade Interface offers no AE2 patterns while an Auto Trade Interface encodes
     * its selected trade as a native processing pattern that still carries the binding back to the
     * trade.
     */
    @ModGameTest(timeoutTicks = 60)
    public static void tiersAreDistinctAndNativePatternsPreviewable(GameTestHelper helper) {
        helper.setBlock(MACHINE_POS, ModContent.TRADE_INTERFACE.get());
        TradingBlockEntity t1 = TestSupport.blockEntity(helper, MACHINE_POS);
        helper.assertTrue(!t1.supportsPatterns(), "T1 unexpectedly exposes AE2 patterns");
        // Encoding on the first tier must give an empty stack.
        helper.assertTrue(t1.encodeSelectedPattern().isEmpty(), "T1 encoded a trade pattern");

        BlockPos t2Pos = new BlockPos(3, 1, 1);
        helper.setBlock(t2Pos, ModContent.AUTO_TRADE_INTERFACE.get());
        TradingBlockEntity t2 = TestSupport.blockEntity(helper, t2Pos);
        helper.assertTrue(t2.supportsPatterns(), "T2 does not expose AE2 pattern capability");

        Villager villager = testVillager(helper, "native-pattern-villager");
        CompoundTag serialized = new CompoundTag();
        helper.assertTrue(VersionCompat.saveEntity(villager, serialized),
                "Failed to serialize T2 test villager");
        helper.assertTrue(t2.houseVillager(serialized), "T2 rejected test villager");
        // Selects offer 0 in slot 0 and enables patterns for that slot before encoding.
        t2.setSelectedOffer(0, 0);
        t2.setPatternsEnabled(0, true);

        ItemStack encoded = t2.encodeSelectedPattern();
        helper.assertTrue(!encoded.isEmpty(), "T2 failed to encode its selected trade");
        // Decoding goes through AE2's PatternDetailsHelper, so the encoded stack must be readable
        // by AE2 itself, not only by this mod.
        IPatternDetails decoded = PatternDetailsHelper.decodePattern(encoded, helper.getLevel());
        helper.assertTrue(decoded instanceof AEProcessingPattern,
                "Encoded trade must decode as native AEProcessingPattern for ExtendedAE preview");
        // The binding is read back from the pattern definition; a single interface is expected to
        // record slot index -1 and the selected offer index 0.
        TradePatternDetails.Binding binding = TradePatternDetails.binding(decoded.getDefinition());
        helper.assertTrue(binding != null && binding.slotIndex() == -1 && binding.offerIndex() == 0,
                "Native pattern lost its terminal binding");
        // testVillager gives the villager one offer, so one enabled offer means exactly one
        // advertised pattern.
        helper.assertTrue(t2.getAvailablePatterns().size() == 1,
                "T2 must advertise exactly its enabled selected trade");
        helper.succeed();
    }

    /**
     * Checks that housing a villager in either interface writes the current game time as
     * last_restock in the saved tag.
     */
    @ModGameTest(timeoutTicks = 40)
    public static void housingInitializesSingleInterfaceRestockClock(GameTestHelper helper) {
        // housedAt is read before any block is placed, so the equality holds only if both housings
        // happen in the same game tick as this read.
        long housedAt = helper.getLevel().getGameTime();
        Villager villager = testVillager(helper, "restock-clock");
        CompoundTag serialized = new CompoundTag();
        helper.assertTrue(VersionCompat.saveEntity(villager, serialized),
                "Failed to serialize restock-clock villager");

        helper.setBlock(MACHINE_POS, ModContent.TRADE_INTERFACE.get());
        TradingBlockEntity t1 = TestSupport.blockEntity(helper, MACHINE_POS);
        helper.assertTrue(t1.houseVillager(serialized), "T1 rejected restock-clock villager");
        helper.assertTrue(Nbt.getLong(TestSupport.save(t1, helper), "last_restock") == housedAt,
                "T1 did not initialize lastRestock when housing");

        BlockPos t2Pos = new BlockPos(2, 1, 1);
        helper.setBlock(t2Pos, ModContent.AUTO_TRADE_INTERFACE.get());
        TradingBlockEntity t2 = TestSupport.blockEntity(helper, t2Pos);
        // The same serialized tag is housed a second time, into the Auto Trade Interface.
        helper.assertTrue(t2.houseVillager(serialized), "T2 rejected restock-clock villager");
        helper.assertTrue(Nbt.getLong(TestSupport.save(t2, helper), "last_restock") == housedAt,
                "T2 did not initialize lastRestock when housing");
        helper.succeed();
    }

    /**
     * For each of four unfinished journal phases, writes a modern journal and a pending output
     * into a saved interface and reloads it. The block must latch as unsafe, keep the raw journal
     * and output aside in quarantine keys, and leave the villager in its state from before the
     * trade.
     */
    @ModGameTest(timeoutTicks = 40)
    public static void incompleteT1T2JournalsFailClosedWithoutReplay(GameTestHelper helper) {
        String[] phases = {
                "PREPARED", "PAYMENT_EXTRACTED", "OUTPUT_PENDING", "DELIVERY_IN_PROGRESS"
        };
        for (int index = 0; index < phases.length; index++) {
            // Blocks are stacked two apart vertically; for example index 3 goes to above(6), that
            // is y 7, is an Auto Trade Interface because 3 is odd, and gets a PATTERN journal.
            BlockPos pos = MACHINE_POS.above(index * 2);
            helper.setBlock(pos, index % 2 == 0
                    ? ModContent.TRADE_INTERFACE.get() : ModContent.AUTO_TRADE_INTERFACE.get());
            TradingBlockEntity terminal = TestSupport.blockEntity(helper, pos);
            CompoundTag before = new CompoundTag();
            // The before-marker goes into the housed villager while the after-marker only goes
            // into the journal's post_villager, so the saved villager shows which state won.
            before.putString("journal_recovery_marker", "before-" + phases[index]);
            Villager valid = testVillager(helper, "journal-" + index);
            CompoundTag villager = new CompoundTag();
            helper.assertTrue(VersionCompat.saveEntity(valid, villager),
                    "Failed to serialize journal test villager");
            villager.merge(before);
            helper.assertTrue(terminal.houseVillager(villager),
                    "Terminal rejected journal test villager");
            CompoundTag saved = TestSupport.save(terminal, helper);
            // The post state is a copy of the housed tag with only the marker changed, so the two
            // tags differ in that one key.
            CompoundTag postVillager = villager.copy();
            postVillager.putString("journal_recovery_marker", "must-not-replay-" + phases[index]);
            CompoundTag journal = modernJournal(helper, phases[index],
                    index % 2 == 0 ? "DIRECT" : "PATTERN", postVillager);
            // A copy is stored in the saved tag so the untouched journal can be compared with the
            // quarantined one afterwards.
            saved.put("transaction_journal", journal.copy());
            // Bread count is index + 1, never zero, so the pending=0 check below shows the owed
            // output was set aside rather than carried forward.
            saved.put("pending_output", VersionCompat.saveStack(
                    new ItemStack(Items.BREAD, index + 1),
                    helper.getLevel().registryAccess()));
            TestSupport.load(terminal, saved, helper);
            CompoundTag resaved = TestSupport.save(terminal, helper);
            // status is read twice; both the unsafe latch and the zero pending count must appear
            // in the same text.
            helper.assertTrue(terminal.status().getString().contains("unsafe=true")
                            && terminal.status().getString().contains("pending=0"),
                    "Incomplete " + phases[index] + " journal was replayed instead of unsafe-latched: "
                            + terminal.status().getString());
            // CompoundTag equality compares every key and value, so the quarantined journal must
            // match what was written exactly.
            helper.assertTrue(Nbt.has(resaved, "transaction_journal_quarantine", Tag.TAG_COMPOUND)
                            && Nbt.getCompound(resaved, "transaction_journal_quarantine").equals(journal),
                    "Raw " + phases[index] + " journal was not quarantined byte-for-byte");
            helper.assertTrue(Nbt.has(resaved, "pending_output_quarantine", Tag.TAG_COMPOUND),
                    "Raw pending output was not preserved with " + phases[index] + " journal");
            // The villager must still carry the before-marker; the after-marker would mean
            // post_villager had been applied.
            helper.assertTrue(("before-" + phases[index]).equals(Nbt.getString(
                            Nbt.getCompound(resaved, "villager"), "journal_recovery_marker")),
                    "Post-villager state was replayed for " + phases[index]);
        }
        helper.succeed();
    }

    /**
     * Puts last_trade and last_restock one million ticks ahead of the current game time, reloads,
     * and waits until the block has brought both back to no later than the current time.
     */
    @ModGameTest(timeoutTicks = 60)
    public static void tradeTimesFromTheFutureArePulledBackToNow(GameTestHelper helper) {
        helper.setBlock(MACHINE_POS, ModContent.TRADE_INTERFACE.get());
        TradingBlockEntity terminal = TestSupport.blockEntity(helper, MACHINE_POS);
        CompoundTag villager = new CompoundTag();
        helper.assertTrue(VersionCompat.saveEntity(testVillager(helper, "future-clock"), villager),
                "Failed to serialize villager");
        helper.assertTrue(terminal.houseVillager(villager), "T1 rejected the villager");
        // For example, at game time 100 both fields become 1_000_100.
        long future = helper.getLevel().getGameTime() + 1_000_000L;
        CompoundTag saved = TestSupport.save(terminal, helper);
        saved.putLong("last_trade", future);
        saved.putLong("last_restock", future);
        TestSupport.load(terminal, saved, helper);
        // succeedWhen runs the check each tick and passes on the first tick with no failed
        // assertion; the test fails if that has not happened within its 60 tick timeout.
        helper.succeedWhen(() -> {
            CompoundTag now = TestSupport.save(terminal, helper);
            long time = helper.getLevel().getGameTime();
            helper.assertTrue(Nbt.getLong(now, "last_trade") <= time
                            && Nbt.getLong(now, "last_restock") <= time,
                    "Trade times stayed in the future: " + terminal.status().getString());
        });
    }

    /**
     * Loads an Auto Trade Interface save that has a pending_output but no journal. The block must
     * turn it into a LEGACY_PENDING journal in phase OUTPUT_PENDING, count the 3 bread as pending,
     * and not latch as unsafe.
     */
    @ModGameTest(timeoutTicks = 40)
    public static void legacyPendingOutputMigratesAsKnownOwedOutput(GameTestHelper helper) {
        helper.setBlock(MACHINE_POS, ModContent.AUTO_TRADE_INTERFACE.get());
        TradingBlockEntity terminal = TestSupport.blockEntity(helper, MACHINE_POS);
        // Starting from a real save of the empty block means pending_output is the only key added
        // by hand.
        CompoundTag oldData = TestSupport.save(terminal, helper);
        oldData.put("pending_output", VersionCompat.saveStack(
                new ItemStack(Items.BREAD, 3),
                helper.getLevel().registryAccess()));
        TestSupport.load(terminal, oldData, helper);
        CompoundTag migrated = TestSupport.save(terminal, helper);
        CompoundTag journal = Nbt.getCompound(migrated, "transaction_journal");
        // Unlike the modern-journal cases above, where pending must read 0, here the owed bread is
        // kept and reported as pending=3.
        helper.assertTrue("LEGACY_PENDING".equals(Nbt.getString(journal, "source"))
                        && "OUTPUT_PENDING".equals(Nbt.getString(journal, "phase"))
                        && terminal.status().getString().contains("pending=3")
                        && !terminal.status().getString().contains("unsafe=true"),
                "Pre-journal pending output did not migrate as distinct known owed output");
        helper.succeed();
    }

    /**
     * Builds a schema version 1 journal with a random id, the given source and phase, an empty
     * inputs list, a copy of the post-trade villager, one bread as output, the current game time
     * as trade_time and a fixed result text.
     */
    private static CompoundTag modernJournal(
            GameTestHelper helper, String phase, String source, CompoundTag postVillager) {
        CompoundTag journal = new CompoundTag();
        journal.putInt("schema_version", 1);
        Nbt.putUUID(journal, "id", UUID.randomUUID());
        journal.putString("source", source);
        journal.putString("phase", phase);
        journal.put("inputs", new ListTag());
        // CompoundTag.copy is deep, so later edits to the caller's tag do not reach the journal.
        journal.put("post_villager", postVillager.copy());
        journal.put("output", VersionCompat.saveStack(
                new ItemStack(Items.BREAD, 1),
                helper.getLevel().registryAccess()));
        journal.putLong("trade_time", helper.getLevel().getGameTime());
        journal.putString("result", "test");
        return journal;
    }

    /**
     * Sets different automation settings on two offers of one villager in both an Auto Trade
     * Interface and an array, restores each into a fresh block entity, and checks the values. An
     * offer index past the end of the villager's list must read as not directly enabled.
     */
    @ModGameTest(timeoutTicks = 60)
    public static void perOfferConfigurationPersistsAndMissingOffersStayDisabled(GameTestHelper helper) {
        Villager villager = testVillager(helper, "multi-offer");
        // testVillager already holds one bread offer, so this beef offer becomes index 1 and index
        // 2 lies past the end of the list.
        villager.getOffers().add(TestSupport.offer(Items.EMERALD, 2,
                new ItemStack(Items.COOKED_BEEF), 12, 2, 0.05f));
        CompoundTag serialized = new CompoundTag();
        helper.assertTrue(VersionCompat.saveEntity(villager, serialized),
                "Failed to serialize multi-offer villager");

        helper.setBlock(MACHINE_POS, ModContent.AUTO_TRADE_INTERFACE.get());
        TradingBlockEntity terminal = TestSupport.blockEntity(helper, MACHINE_POS);
        helper.assertTrue(terminal.houseVillager(serialized), "T2 rejected multi-offer villager");
        // Offer 0 is continuous with target 41 and a pattern; offer 1 is stock keeping with target
        // 87 and no pattern, so exactly one pattern is advertised.
        terminal.setOfferMode(0, 0, AutomationMode.CONTINUOUS);
        terminal.setOfferStockTarget(0, 0, 41L);
        terminal.setOfferPatternEnabled(0, 0, true);
        terminal.setOfferMode(0, 1, AutomationMode.STOCK_KEEPING);
        terminal.setOfferStockTarget(0, 1, 87L);
        helper.assertTrue(terminal.getAvailablePatterns().size() == 1,
                "T2 did not expose exactly the independently enabled pattern");
        CompoundTag terminalNbt = TestSupport.save(terminal, helper);
        // A fresh entity, never placed in the level, is given the level and loaded from the tag,
        // so every value checked below comes from the save alone.
        TradingBlockEntity restoredTerminal = new TradingBlockEntity(
                helper.absolutePos(MACHINE_POS), ModContent.AUTO_TRADE_INTERFACE.get().defaultBlockState());
        restoredTerminal.setLevel(helper.getLevel());
        TestSupport.load(restoredTerminal, terminalNbt, helper);
        helper.assertTrue(restoredTerminal.offerConfiguration(0, 0).patternEnabled()
                        && restoredTerminal.offerConfiguration(0, 0).stockTarget() == 41L
                        && restoredTerminal.offerConfiguration(0, 1).mode() == AutomationMode.STOCK_KEEPING
                        && restoredTerminal.offerConfiguration(0, 1).stockTarget() == 87L
                        && !restoredTerminal.offerConfiguration(0, 2).directEnabled(),
                "T2 per-offer configuration did not persist or missing offer defaulted enabled");

        // The array uses its own numbers, 55 and 99, so values carried over from the interface
        // above cannot satisfy these checks.
        BlockPos arrayPos = new BlockPos(3, 1, 1);
        helper.setBlock(arrayPos, ModContent.TRADING_ARRAY.get());
        TradingArrayBlockEntity array = TestSupport.blockEntity(helper, arrayPos);
        helper.assertTrue(array.houseVillager(0, serialized), "T3 rejected multi-offer villager");
        array.setOfferMode(0, 0, AutomationMode.CONTINUOUS);
        array.setOfferStockTarget(0, 0, 55L);
        array.setOfferPatternEnabled(0, 0, true);
        array.setOfferMode(0, 1, AutomationMode.STOCK_KEEPING);
        array.setOfferStockTarget(0, 1, 99L);
        helper.assertTrue(array.getAvailablePatterns().size() == 1,
                "T3 did not expose exactly the independently enabled pattern");
        CompoundTag arrayNbt = TestSupport.save(array, helper);
        TradingArrayBlockEntity restoredArray = new TradingArrayBlockEntity(
                helper.absolutePos(arrayPos), ModContent.TRADING_ARRAY.get().defaultBlockState());
        restoredArray.setLevel(helper.getLevel());
        TestSupport.load(restoredArray, arrayNbt, helper);
        helper.assertTrue(restoredArray.offerConfiguration(0, 0).patternEnabled()
                        && restoredArray.offerConfiguration(0, 0).stockTarget() == 55L
                        && restoredArray.offerConfiguration(0, 1).mode() == AutomationMode.STOCK_KEEPING
                        && restoredArray.offerConfiguration(0, 1).stockTarget() == 99L
                        && !restoredArray.offerConfiguration(0, 2).directEnabled(),
                "T3 per-offer configuration did not persist or missing offer defaulted enabled");
        helper.succeed();
    }

    /**
     * Loads an array save written in a single-villager layout, with villager, selected_offer,
     * patterns_enabled and pending_output at the top level and no slots list. The villager's owed
     * 4 bread must end up in slot 0 as a LEGACY_PENDING journal in phase OUTPUT_PENDING, not
     * latched as unsafe.
     */
    @ModGameTest(timeoutTicks = 40)
    public static void legacyTopLevelArrayPendingOutputMigratesAsKnownOwedOutput(
            GameTestHelper helper) {
        helper.setBlock(MACHINE_POS, ModContent.TRADING_ARRAY.get());
        TradingArrayBlockEntity array = TestSupport.blockEntity(helper, MACHINE_POS);
        Villager villager = testVillager(helper, "legacy-array-pending");
        CompoundTag serialized = new CompoundTag();
        helper.assertTrue(VersionCompat.saveEntity(villager, serialized),
                "Failed to serialize legacy array villager");
        CompoundTag legacy = TestSupport.save(array, helper);
        // Removing the slots list leaves only the top-level keys set below for the loader to
        // migrate.
        legacy.remove("slots");
        legacy.put("villager", serialized);
        legacy.putInt("selected_offer", 0);
        legacy.putBoolean("patterns_enabled", false);
        legacy.put("pending_output", VersionCompat.saveStack(
                new ItemStack(Items.BREAD, 4),
                helper.getLevel().registryAccess()));
        TestSupport.load(array, legacy, helper);
        CompoundTag migrated = TestSupport.save(array, helper);
        // After migration the data must appear in the first entry of the rebuilt slots list.
        CompoundTag slot = Nbt.getCompound(Nbt.getList(migrated, "slots"), 0);
        CompoundTag journal = Nbt.getCompound(slot, "transaction_journal");
        helper.assertTrue("LEGACY_PENDING".equals(Nbt.getString(journal, "source"))
                        && "OUTPUT_PENDING".equals(Nbt.getString(journal, "phase"))
                        && array.slotStatus(0).getString().contains("pending=4")
                        && !array.slotStatus(0).getString().contains("unsafe=true"),
                "Legacy top-level array pending output did not migrate as known owed output");
        helper.succeed();
    }

    /**
     * Array form of the unfinished-journal test: the journal and 2 pending bread are written into
     * slot 0 of the saved slots list, and after reload the slot must be unsafe with pending=0, the
     * journal quarantined unchanged, and the villager still carrying the before marker.
     */
    @ModGameTest(timeoutTicks = 60)
    public static void incompleteT3JournalFailsClosedWithoutReplay(GameTestHelper helper) {
        helper.setBlock(MACHINE_POS, ModContent.TRADING_ARRAY.get());
        TradingArrayBlockEntity array = TestSupport.blockEntity(helper, MACHINE_POS);
        Villager villager = testVillager(helper, "array-journal");
        CompoundTag original = new CompoundTag();
        helper.assertTrue(VersionCompat.saveEntity(villager, original),
                "Failed to serialize array journal villager");
        // The marker is added after serialization and before housing, so the housed villager
        // carries it.
        original.putString("journal_recovery_marker", "before");
        helper.assertTrue(array.houseVillager(0, original), "T3 rejected journal villager");
        CompoundTag saved = TestSupport.save(array, helper);
        CompoundTag postVillager = original.copy();
        postVillager.putString("journal_recovery_marker", "must-not-replay");
        CompoundTag journal = modernJournal(helper, "OUTPUT_PENDING", "DIRECT", postVillager);
        CompoundTag slot = Nbt.getCompound(Nbt.getList(saved, "slots"), 0);
        slot.put("transaction_journal", journal.copy());
        slot.put("pending_output", VersionCompat.saveStack(
                new ItemStack(Items.BREAD, 2),
                helper.getLevel().registryAccess()));
        TestSupport.load(array, saved, helper);
        CompoundTag resaved = TestSupport.save(array, helper);
        CompoundTag restoredSlot = Nbt.getCompound(Nbt.getList(resaved, "slots"), 0);
        // All five conditions sit in one assertion, so the failure message covers both replay and
        // lost evidence.
        helper.assertTrue(array.slotStatus(0).getString().contains("unsafe=true")
                        && array.slotStatus(0).getString().contains("pending=0")
                        && Nbt.has(restoredSlot, "transaction_journal_quarantine", Tag.TAG_COMPOUND)
                        && Nbt.getCompound(restoredSlot, "transaction_journal_quarantine").equals(journal)
                        && "before".equals(Nbt.getString(
                                Nbt.getCompound(restoredSlot, "villager"),
                                "journal_recovery_marker")),
                "T3 incomplete journal was replayed or its evidence was not preserved");
        helper.succeed();
    }

    /**
     * Puts two different pending states into two array slots. Slot 0 has a modern OUTPUT_PENDING
     * journal beside 2 pending bread and must keep the bread as quarantined evidence. Slot 1 has a
     * legacy journal owing 5 bread beside a pending output of 3 and must latch as unsafe naming
     * the mismatch.
     */
    @ModGameTest(timeoutTicks = 60)
    public static void arraySlotsUseSingleInterfaceRecoveryRules(GameTestHelper helper) {
        helper.setBlock(MACHINE_POS, ModContent.TRADING_ARRAY.get());
        TradingArrayBlockEntity array = TestSupport.blockEntity(helper, MACHINE_POS);
        CompoundTag saved = TestSupport.save(array, helper);
        ListTag slots = Nbt.getList(saved, "slots");
        // The post_villager here is an empty compound, since slot 0 never housed a villager.
        Nbt.getCompound(slots, 0).put("transaction_journal", modernJournal(
                helper, "OUTPUT_PENDING", "DIRECT", new CompoundTag()));
        Nbt.getCompound(slots, 0).put("pending_output", VersionCompat.saveStack(
                new ItemStack(Items.BREAD, 2),
                helper.getLevel().registryAccess()));
        // Built by hand with only the legacy keys; its output of 5 bread deliberately disagrees
        // with the 3 pending bread put beside it.
        CompoundTag legacy = new CompoundTag();
        legacy.putInt("schema_version", 1);
        Nbt.putUUID(legacy, "id", UUID.randomUUID());
        legacy.putString("source", "LEGACY_PENDING");
        legacy.putString("phase", "OUTPUT_PENDING");
        legacy.put("output", VersionCompat.saveStack(
                new ItemStack(Items.BREAD, 5),
                helper.getLevel().registryAccess()));
        Nbt.getCompound(slots, 1).put("transaction_journal", legacy);
        Nbt.getCompound(slots, 1).put("pending_output", VersionCompat.saveStack(
                new ItemStack(Items.BREAD, 3),
                helper.getLevel().registryAccess()));
        TestSupport.load(array, saved, helper);
        CompoundTag resaved = TestSupport.save(array, helper);
        ListTag restored = Nbt.getList(resaved, "slots");
        helper.assertTrue(Nbt.has(Nbt.getCompound(restored, 0),
                        "pending_output_quarantine", Tag.TAG_COMPOUND),
                "T3 discarded pending output evidence beside an interrupted journal");
        // The reason text legacy_pending_output_journal_mismatch must appear in the slot status
        // beside the unsafe flag.
        helper.assertTrue(array.slotStatus(1).getString().contains("unsafe=true")
                        && array.slotStatus(1).getString()
                        .contains("legacy_pending_output_journal_mismatch"),
                "T3 trusted a legacy journal that disagrees with its pending output: "
                        + array.slotStatus(1).getString());
        helper.succeed();
    }

    /**
     * Loads an array slot that has 2 pending bread, no journal, and an unsafe latch with a stored
     * reason. The pending output must migrate to a legacy_pending source, and resetUnsafe(0) must
     * then succeed and clear the latch.
     */
    @ModGameTest(timeoutTicks = 40)
    public static void operatorMayResetArraySlotOwingKnownLegacyOutput(GameTestHelper helper) {
        helper.setBlock(MACHINE_POS, ModContent.TRADING_ARRAY.get());
        TradingArrayBlockEntity array = TestSupport.blockEntity(helper, MACHINE_POS);
        CompoundTag saved = TestSupport.save(array, helper);
        CompoundTag slot = Nbt.getCompound(Nbt.getList(saved, "slots"), 0);
        slot.put("pending_output", VersionCompat.saveStack(
                new ItemStack(Items.BREAD, 2),
                helper.getLevel().registryAccess()));
        // The latch and its reason are written straight into the slot tag, so the block loads
        // already unsafe.
        slot.putBoolean("unsafe_latched", true);
        slot.putString("unsafe_reason", "concurrent_input_change_rollback_incomplete");
        TestSupport.load(array, saved, helper);
        helper.assertTrue(array.slotStatus(0).getString().contains("source=legacy_pending"),
                "Legacy pending output did not migrate: " + array.slotStatus(0).getString());
        // resetUnsafe must return true and the unsafe flag must be gone from the status
        // afterwards.
        helper.assertTrue(array.resetUnsafe(0)
                        && !array.slotStatus(0).getString().contains("unsafe=true"),
                "A known legacy owed-output journal blocked the operator reset on T3 but not T1/T2");
        helper.succeed();
    }

    /**
     * Houses a villager in each of six array slots with patterns enabled only on even slots,
     * writes distinct trade and restock times into the save, and restores into a fresh entity. All
     * six slots, three patterns and every per-slot time must come back.
     */
    @ModGameTest(timeoutTicks = 60)
    public static void tradingArrayPersistsSixIndependentSlots(GameTestHelper helper) {
        helper.setBlock(MACHINE_POS, ModContent.TRADING_ARRAY.get());
        TradingArrayBlockEntity array = TestSupport.blockEntity(helper, MACHINE_POS);
        for (int slot = 0; slot < 6; slot++) {
            Villager villager = testVillager(helper, "array-slot-" + slot);
            CompoundTag serialized = new CompoundTag();
            helper.assertTrue(VersionCompat.saveEntity(villager, serialized),
                    "Failed to serialize villager for slot " + slot);
            helper.assertTrue(array.houseVillager(slot, serialized), "Array rejected slot " + slot);
            array.setSelectedOffer(slot, 0);
            // Slots 0, 2 and 4 get patterns, which is where the expected count of 3 below comes
            // from.
            array.setPatternsEnabled(slot, slot % 2 == 0);
        }

        CompoundTag persisted = TestSupport.save(array, helper);
        ListTag persistedSlots = Nbt.getList(persisted, "slots");
        for (int slot = 0; slot < 6; slot++) {
            CompoundTag slotTag = Nbt.getCompound(persistedSlots, slot);
            // Each slot gets its own times, for example slot 4 gets 1004 and 2004, so a slot
            // restored with another slot's values fails.
            slotTag.putLong("last_trade", 1_000L + slot);
            slotTag.putLong("last_restock", 2_000L + slot);
        }
        // The restored entity is built by hand at absolute position (2, 1, 1) and is never placed
        // in the level.
        TradingArrayBlockEntity restored = new TradingArrayBlockEntity(
                helper.absolutePos(new BlockPos(2, 1, 1)), ModContent.TRADING_ARRAY.get().defaultBlockState());
        restored.setLevel(helper.getLevel());
        TestSupport.load(restored, persisted, helper);

        helper.assertTrue(restored.occupiedSlots() == 6,
                "All six serialized villagers must survive persistence");
        helper.assertTrue(restored.getAvailablePatterns().size() == 3,
                "Only independently enabled slots must expose AE2 patterns");
        for (int slot = 0; slot < 6; slot++) {
            helper.assertTrue(restored.hasVillager(slot), "Restored array lost slot " + slot);
            String status = restored.slotStatus(slot).getString();
            // offer=0/1 is the selected offer 0 over a list of one offer, since each test villager
            // has a single offer.
            helper.assertTrue(status.contains("offer=0/1"),
                    "Restored selected offer or villager offer list is wrong for slot " + slot
                            + ": " + status);
            helper.assertTrue(status.contains("lastTrade=" + (1_000L + slot))
                            && status.contains("lastRestock=" + (2_000L + slot)),
                    "Restored cooldown/restock timestamps are wrong for slot " + slot);
        }
        helper.succeed();
    }

    /**
     * Fills all six array slots, gives slot n a pending output of n + 1 bread, then removes the
     * block. Exactly six filled carriers and every pending bread must be dropped nearby.
     */
    @ModGameTest(timeoutTicks = 60)
    public static void tradingArrayRemovalEvacuatesEveryVillagerAndPendingOutput(GameTestHelper helper) {
        helper.setBlock(MACHINE_POS, ModContent.TRADING_ARRAY.get());
        TradingArrayBlockEntity array = TestSupport.blockEntity(helper, MACHINE_POS);
        for (int slot = 0; slot < 6; slot++) {
            Villager villager = testVillager(helper, "evacuation-slot-" + slot);
            CompoundTag serialized = new CompoundTag();
            helper.assertTrue(VersionCompat.saveEntity(villager, serialized),
                    "Failed to serialize evacuation villager " + slot);
            helper.assertTrue(array.houseVillager(slot, serialized),
                    "Array rejected evacuation slot " + slot);
        }
        CompoundTag persisted = TestSupport.save(array, helper);
        ListTag persistedSlots = Nbt.getList(persisted, "slots");
        // The running total is 1 + 2 + 3 + 4 + 5 + 6 = 21 bread.
        int expectedBread = 0;
        for (int slot = 0; slot < 6; slot++) {
            int count = slot + 1;
            expectedBread += count;
            Nbt.getCompound(persistedSlots, slot).put("pending_output", VersionCompat.saveStack(
                    new ItemStack(Items.BREAD, count),
                    helper.getLevel().registryAccess()));
        }
        // Reloading applies the edited pending outputs to the placed array before it is removed.
        TestSupport.load(array, persisted, helper);

        // Replacing the block with air triggers the removal being tested; drops are searched in
        // the same 7 by 7 by 7 box as the villager recovery test.
        helper.setBlock(MACHINE_POS, Blocks.AIR);
        AABB bounds = new AABB(helper.absolutePos(MACHINE_POS)).inflate(3.0);
        List<ItemEntity> carriers = helper.getLevel().getEntitiesOfClass(ItemEntity.class, bounds,
                entity -> entity.getItem().is(ModContent.VILLAGER_CARRIER.get())
                        && StackData.VILLAGER.has(entity.getItem()));
        helper.assertTrue(carriers.size() == 6,
                "Array removal must evacuate exactly one filled carrier per occupied slot");
        // Counts are summed over every bread item entity, so the total is checked however the
        // bread was split into stacks.
        int droppedBread = helper.getLevel().getEntitiesOfClass(ItemEntity.class, bounds,
                        entity -> entity.getItem().is(Items.BREAD)).stream()
                .mapToInt(entity -> entity.getItem().getCount()).sum();
        helper.assertTrue(droppedBread == expectedBread,
                "Array removal must evacuate every persisted pending output");
        helper.succeed();
    }

    /**
     * Houses a villager in a Trade Interface, connects it to a powered AE2 network, stocks 64
     * emeralds once the node is active, and waits until bread shows up in network storage.
     */
    @ModGameTest(timeoutTicks = 400)
    public static void singleInterfaceTradesDirectlyThroughLiveAe2Network(GameTestHelper helper) {
        helper.setBlock(MACHINE_POS, ModContent.TRADE_INTERFACE.get());
        TradingBlockEntity machine = TestSupport.blockEntity(helper, MACHINE_POS);
        CompoundTag villager = new CompoundTag();
        helper.assertTrue(VersionCompat.saveEntity(testVillager(helper, "live-direct"), villager),
                "Failed to serialize villager");
        helper.assertTrue(machine.houseVillager(villager), "T1 rejected live-network villager");
        buildAe2Network(helper);
        stockEmeraldsOnceOnline(helper, machine, 64L);
        // liveStorage asserts the node is active, so until the network is up each tick's check
        // fails and succeedWhen simply tries again on the next tick.
        helper.succeedWhen(() -> {
            MEStorage storage = liveStorage(helper, machine);
            helper.assertTrue(storage.getAvailableStacks().get(AEItemKey.of(Items.BREAD)) >= 1L,
                    "No traded bread reached AE2 yet: " + machine.status().getString());
            // Starting from 64, the remaining count stays even only if every charge is an even
            // number of emeralds; a trade charging one emerald would leave 63 and fail.
            helper.assertTrue(storage.getAvailableStacks().get(AEItemKey.of(Items.EMERALD)) % 2L == 0L,
                    "Direct trade did not charge the scaled emerald price");
        });
    }

    /**
     * Array form of the live trade: the villager goes into slot 2, offer 0 of that slot is set to
     * continuous, and the test waits for bread to reach network storage.
     */
    @ModGameTest(timeoutTicks = 400)
    public static void tradingArraySlotTradesDirectlyThroughLiveAe2Network(GameTestHelper helper) {
        helper.setBlock(MACHINE_POS, ModContent.TRADING_ARRAY.get());
        TradingArrayBlockEntity array = TestSupport.blockEntity(helper, MACHINE_POS);
        CompoundTag villager = new CompoundTag();
        helper.assertTrue(VersionCompat.saveEntity(testVillager(helper, "live-array"), villager),
                "Failed to serialize villager");
        helper.assertTrue(array.houseVillager(2, villager), "T3 rejected live-network villager");
        array.setOfferMode(2, 0, AutomationMode.CONTINUOUS);
        buildAe2Network(helper);
        stockEmeraldsOnceOnline(helper, array, 64L);
        helper.succeedWhen(() -> helper.assertTrue(
                liveStorage(helper, array).getAvailableStacks().get(AEItemKey.of(Items.BREAD)) >= 1L,
                "No traded bread reached AE2 from array slot 2: " + array.slotStatus(2).getString()));
    }

    /**
     * Enables the pattern for offer 0 on an Auto Trade Interface, waits until it is idle, pushes
     * the pattern once with its exact inputs, and then waits for the bread output to reach network
     * storage.
     */
    @ModGameTest(timeoutTicks = 400)
    public static void patternPushTradesThroughLiveAe2Network(GameTestHelper helper) {
        helper.setBlock(MACHINE_POS, ModContent.AUTO_TRADE_INTERFACE.get());
        TradingBlockEntity machine = TestSupport.blockEntity(helper, MACHINE_POS);
        CompoundTag villager = new CompoundTag();
        helper.assertTrue(VersionCompat.saveEntity(testVillager(helper, "live-pattern"), villager),
                "Failed to serialize villager");
        helper.assertTrue(machine.houseVillager(villager), "T2 rejected live-network villager");
        machine.setOfferPatternEnabled(0, 0, true);
        buildAe2Network(helper);
        // A one-element array lets the lambda record across ticks that the push happened, since a
        // lambda can only capture effectively final locals.
        boolean[] pushed = {false};
        helper.succeedWhen(() -> {
            // This check runs first on every tick, so nothing is pushed before the machine is
            // ready, and after the push the test also waits for the machine to go idle again
            // before accepting the bread.
            helper.assertTrue(!machine.isBusy(),
                    "T2 never became ready for a pattern push: " + machine.status().getString());
            if (!pushed[0]) {
                IPatternDetails pattern = machine.getAvailablePatterns().get(0);
                IPatternDetails.IInput[] inputs = pattern.getInputs();
                // One KeyCounter per pattern input, each holding the first allowed key at that
                // input's multiplier, which is the exact amount the pattern asks for.
                KeyCounter[] holders = new KeyCounter[inputs.length];
                for (int i = 0; i < inputs.length; i++) {
                    holders[i] = new KeyCounter();
                    holders[i].add(inputs[i].getPossibleInputs()[0].what(), inputs[i].getMultiplier());
                }
                helper.assertTrue(machine.pushPattern(pattern, holders),
                        "T2 refused an exact pattern push");
                // Every holder must be empty after the push, showing the machine took all it was
                // given.
                helper.assertTrue(Arrays.stream(holders).allMatch(KeyCounter::isEmpty),
                        "Pattern push did not consume exactly the provided inputs");
                // Set only after a successful push, so later ticks skip straight to the storage
                // check.
                pushed[0] = true;
            }
            helper.assertTrue(liveStorage(helper, machine).getAvailableStacks()
                            .get(AEItemKey.of(Items.BREAD)) >= 1L,
                    "Pattern output did not reach AE2: " + machine.status().getString());
        });
    }

    /**
     * Builds the smallest live network: a creative energy cell south of the machine and a drive
     * east of it, holding a 64k item cell in its first slot.
     */
    private static void buildAe2Network(GameTestHelper helper) {
        helper.setBlock(MACHINE_POS.south(), AEBlocks.CREATIVE_ENERGY_CELL.block());
        helper.setBlock(MACHINE_POS.east(), AEBlocks.DRIVE.block());
        DriveBlockEntity drive = TestSupport.blockEntity(helper, MACHINE_POS.east());
        // insertItem with simulate false returns what did not fit, so an empty result means the
        // cell went in.
        helper.assertTrue(drive.getInternalInventory()
                        .insertItem(0, AEItems.ITEM_CELL_64K.stack(), false).isEmpty(),
                "Could not insert a storage cell into the test drive");
    }

    /**
     * Registers a per-tick task that inserts the given amount of emeralds into the machine's grid
     * storage as soon as its node is active, and stops once the whole amount has been accepted.
     */
    private static void stockEmeraldsOnceOnline(
            GameTestHelper helper, TradingMachineBlockEntity machine, long amount) {
        boolean[] stocked = {false};
        helper.onEachTick(() -> {
            // After a full insert the task stays registered but returns at once.
            if (stocked[0]) {
                return;
            }
            IGridNode node = machine.getGridNode(null);
            if (node != null && node.isActive()) {
                long inserted = node.getGrid().getStorageService().getInventory()
                        .insert(AEItemKey.of(Items.EMERALD), amount,
                                Actionable.MODULATE, IActionSource.empty());
                // Only a full insert sets the flag; a partial one leaves it false, and the next
                // active tick inserts the amount again.
                stocked[0] = inserted == amount;
            }
        });
    }

    /**
     * Returns the machine's grid storage, asserting first that the node is active so callers
     * inside succeedWhen retry until the network is up.
     */
    private static MEStorage liveStorage(GameTestHelper helper, TradingMachineBlockEntity machine) {
        IGridNode node = machine.getGridNode(null);
        helper.assertTrue(node != null && node.isActive(), "AE2 network is not online yet");
        return node.getGrid().getStorageService().getInventory();
    }

    /**
     * Easy Villagers' item holding a level 3 librarian with 37 xp and the given name. Its item and
     * component are found by id, as EasyVillagersCompatImpl finds them.
     */
    private static ItemStack easyVillagerStack(GameTestHelper helper, String name) {
        // One id names both the Easy Villagers item and its data component, and both registries
        // are looked up with it.
        Identifier id = Identifier.fromNamespaceAndPath(EasyVillagersCompat.MOD_ID, "villager");
        Villager villager = TestSupport.villager(helper, VillagerProfession.LIBRARIAN);
        TestSupport.setVillagerLevel(villager, 3);
        villager.setVillagerXp(37);
        villager.setCustomName(Component.literal(name));
        CompoundTag data = new CompoundTag();
        helper.assertTrue(VersionCompat.saveEntity(villager, data), "Failed to serialize Easy Villagers villager");
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id));
        // The serialized librarian becomes the component value on the item.
        setComponent(stack, BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id), data);
        // The item carries the villager's name, which the import gives back to the villager.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    /**
     * Decodes the tag with the component's own codec through NbtOps and sets the result on the
     * stack; getOrThrow throws when decoding fails, which stops the test at once. The type
     * parameter ties the decoded value to the component type.
     */
    private static <T> void setComponent(ItemStack stack, DataComponentType<T> component, CompoundTag data) {
        stack.set(component, component.codec().parse(NbtOps.INSTANCE, data).getOrThrow());
    }

    /**
     * Finds villagers carrying the given custom name within 3 blocks of the machine and requires
     * exactly one, which must keep the xp 37, level 3 and librarian profession set by
     * easyVillagerStack.
     */
    private static void assertImportedVillager(GameTestHelper helper, String name) {
        AABB bounds = new AABB(helper.absolutePos(MACHINE_POS)).inflate(3.0);
        List<Villager> released = helper.getLevel().getEntitiesOfClass(Villager.class, bounds,
                entity -> entity.hasCustomName()
                        && name.equals(entity.getCustomName().getString()));
        helper.assertTrue(released.size() == 1,
                "Custom-named imported villager was not preserved exactly once");
        Villager restored = released.get(0);
        helper.assertTrue(restored.getVillagerXp() == 37, "Villager XP was not preserved");
        helper.assertTrue(TestSupport.villagerLevel(restored) == 3,
                "Villager level was not preserved");
        helper.assertTrue(TestSupport.hasProfession(restored, VillagerProfession.LIBRARIAN),
                "Villager profession was not preserved");
    }

    /**
     * Builds the farmer used by most tests: generated offers are cleared, one offer built from
     * emeralds and bread is added as index 0, and the custom name serves as a search marker.
     */
    private static Villager testVillager(GameTestHelper helper, String name) {
        Villager villager = TestSupport.villager(helper, VillagerProfession.FARMER);
        villager.getOffers().clear();
        villager.setCustomName(Component.literal(name));
        villager.getOffers().add(TestSupport.offer(
                Items.EMERALD, 1,
                new ItemStack(Items.BREAD), 12, 2, 0.05f));
        return villager;
    }

    /**
     * Only static members, so the class is never instantiated.
     */
    private TradingGameTests() {}
}
