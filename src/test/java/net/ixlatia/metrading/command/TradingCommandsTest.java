/*
 * Runs the /metrading command tree against machines built straight into the overworld with
 * setBlock and filled through houseVillager. Commands come from players with a chosen permission
 * level or from the server console. A player's output is the chat lines added during the command;
 * the console's is whatever it printed to System.out. Each test builds its own machines at x =
 * 6000, 6100 or 6200, and players join at the start and leave at the end.
 */
package net.ixlatia.metrading.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.crafting.PatternDetailsHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import net.ixlatia.metrading.TestHost;
import net.ixlatia.metrading.core.ModContent;
import net.ixlatia.metrading.core.TradingMachineBlockEntity;
import net.ixlatia.metrading.core.VersionCompat;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

class TradingCommandsTest {
    /**
     * Reading the overworld here boots the shared launcher when the class is first used.
     */
    private static final ServerLevel LEVEL = TestHost.launcher().server().overworld();

    /** A T1 at x and a T3 at x + 4 (z = 0, y = 64), each housing a librarian with two offers. */
    private static void machines(int x) {
        // The T1 at x houses one villager, in slot 0. The T3 at x + 4 houses two, in slots 0 and
        // 1, so slots 2 to 5 stay empty.
        for (int at : new int[] {x, x + 4}) {
            BlockPos pos = new BlockPos(at, 64, 0);
            LEVEL.setBlock(pos, (at == x ? ModContent.TRADE_INTERFACE : ModContent.TRADING_ARRAY).get()
                    .defaultBlockState(), Block.UPDATE_ALL);
            for (int slot = 0; slot < (at == x ? 1 : 2); slot++) {
                Villager villager = EntityTypes.VILLAGER.create(LEVEL, EntitySpawnReason.LOAD);
                villager.setVillagerData(villager.getVillagerData()
                        .withProfession(LEVEL.registryAccess(), VillagerProfession.LIBRARIAN));
                villager.getOffers().add(new MerchantOffer(new ItemCost(Items.BREAD, 6), new ItemStack(Items.EMERALD),
                        16, 2, 0.05f));
                villager.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 3),
                        new ItemStack(Items.IRON_INGOT), 12, 1, 0.05f));
                // The villager is never added to the world: its saved tag goes straight into the
                // slot, and houseVillager must accept it.
                CompoundTag data = new CompoundTag();
                VersionCompat.saveEntity(villager, data);
                assertTrue(((TradingMachineBlockEntity) LEVEL.getBlockEntity(pos)).houseVillager(slot, data));
            }
        }
    }

    private static ServerPlayer player(String name, int level, int x) {
        ServerPlayer player = TestHost.launcher().join(name);
        // The permission level decides which subcommands the player sees: the tests use 0 for a
        // guest and 2 for an operator.
        player.setPermissions(new PermissionSet(level));
        // The player stands between the two machines. For example, at x = 6000 it stands at
        // 6002.5, two blocks from each.
        player.setPos(x + 2.5, 64, 2.5);
        return player;
    }

    /** The player runs "/metrading " + args; the chat lines it got, one a line. */
    private static String run(ServerPlayer player, String args) {
        // Only the messages added after this count are returned, so earlier chat doesn't leak into
        // the result.
        int before = player.systemMessages().size();
        player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(),
                "/metrading " + args);
        return player.systemMessages().subList(before, player.systemMessages().size()).stream()
                .map(Component::getString).collect(Collectors.joining("\n"));
    }

    /** The console runs "metrading " + args; what it printed. */
    private static String console(String args) {
        // System.out is swapped for a buffer and restored in finally, so a failing command can't
        // leave the console redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            TestHost.launcher().runCommand("metrading " + args);
        } finally {
            System.setOut(out);
        }
        // Stripping removes the trailing newline of the last printed line.
        return printed.toString().strip();
    }

    @Test
    void operatorsAndConsoleRunEverySubcommand() {
        machines(6000);
        ServerPlayer op = player("cmd-op", 2, 6000);
        TradingMachineBlockEntity t3 = (TradingMachineBlockEntity) LEVEL.getBlockEntity(new BlockPos(6004, 64, 0));
        assertTrue(console("inspect 6000 64 0").startsWith("ME Trading Terminal: network=false, villager=true"));
        // Relative to the player at 6002.5 64 2.5; T3 adds a line per slot.
        String[] inspect = run(op, "inspect ~2 ~ ~-2").split("\n");
        // From 6002.5, 64, 2.5, the position ~2 ~ ~-2 is 6004.5, 64, 0.5, which is the T3 block.
        // It prints one header line plus one line for each of its six slots, 7 in all.
        assertEquals(7, inspect.length);
        assertTrue(inspect[6].startsWith("T3 Trading Array slot 5: villager=false"));
        // slots without a slot index gives the same text as the machine's full status.
        assertEquals(t3.status().getString(), run(op, "slots 6004 64 0"));
        assertTrue(run(op, "slots 6004 64 0 1").startsWith("T3 Trading Array slot 1: villager=true, offer=0/2"));

        assertTrue(run(op, "mode 6004 64 0 stock_keeping").contains("mode=stock_keeping"));
        assertTrue(run(op, "stock 6004 64 0 48").contains(", stock=48\n"));
        assertTrue(run(op, "offer 6000 64 0 1").startsWith("ME Trade Interface: villager=true, offer=1/2"));
        assertTrue(run(op, "offer 6004 64 0 1 1").startsWith("T3 Trading Array slot 1: villager=true, offer=1/2"));
        // patterns without a slot index acts on slot 0; with index 1 it acts on slot 1.
        assertTrue(run(op, "patterns 6004 64 0 true").matches("T3 Trading Array slot 0: .*offer=0/2.*patterns=1,.*"));
        assertTrue(run(op, "patterns 6004 64 0 1 true").matches("T3 Trading Array slot 1: .*offer=1/2.*patterns=1,.*"));
        assertEquals("Machine is not latched unsafe", run(op, "resetunsafe 6004 64 0"));
        assertEquals("Slot is not latched unsafe", run(op, "resetunsafe 6004 64 0 1"));

        // The encoded pattern lands in the first inventory slot and must decode as a valid AE2
        // pattern.
        assertEquals("Encoded selected trade pattern", run(op, "encode 6004 64 0 1"));
        assertNotNull(PatternDetailsHelper.decodePattern(op.getInventory().getItem(0), LEVEL));
        assertEquals("Selected offer cannot be encoded", run(op, "encode 6000 64 0"));
        // The console gets a failure line for encode because the command needs a player here.
        assertEquals("[failure] A player is required to run this command here", console("encode 6004 64 0"));

        assertEquals("Released villager from slot 1", run(op, "release 6004 64 0 1"));
        assertFalse(t3.hasVillager(1));
        // The console can release from the T1 with slot 0 given explicitly.
        assertEquals("Released villager from slot 0", console("release 6000 64 0 0"));
        TestHost.launcher().leave(op);
    }

    @Test
    void refusalsAndBadInputGiveTheirMessages() {
        machines(6100);
        ServerPlayer guest = player("cmd-guest", 0, 6100);
        ServerPlayer op = player("cmd-op2", 2, 6100);
        assertTrue(run(guest, "inspect 6100 64 0").startsWith("ME Trading Terminal"));
        assertTrue(run(guest, "slots 6104 64 0 1").startsWith("T3 Trading Array slot 1"));
        // For a level-0 player every subcommand except inspect and slots reports an unknown
        // command, and none of them has any effect.
        for (String refused : List.of("mode 6104 64 0 continuous", "stock 6104 64 0 5", "offer 6100 64 0 1",
                "offer 6104 64 0 1 1", "patterns 6104 64 0 true", "patterns 6104 64 0 1 true", "resetunsafe 6104 64 0",
                "resetunsafe 6104 64 0 1", "encode 6104 64 0", "encode 6104 64 0 1", "release 6104 64 0 1")) {
            assertEquals("Unknown or incomplete command", run(guest, refused), refused);
        }
        // The refused release left the T3's slot 1 occupied.
        assertTrue(((TradingMachineBlockEntity) LEVEL.getBlockEntity(new BlockPos(6104, 64, 0))).hasVillager(1));

        assertEquals("Mode must be disabled, continuous, or stock_keeping", run(op, "mode 6104 64 0 fast"));
        // A T1 has only slot 0, so slot 1 is out of range.
        assertEquals("Slot must be 0-0 for this machine", run(op, "release 6100 64 0 1"));
        // The slot argument is capped at 5 for this six-slot array, and stock must be at least 1.
        assertEquals("Integer must not be more than 5, found 6", run(op, "slots 6104 64 0 6"));
        // 6102 is loaded but lies between the two machines. 6400 is far enough away to be
        // unloaded.
        assertEquals("No ME trading machine at the loaded position", run(op, "inspect 6102 64 0"));
        assertEquals("That position is not loaded", run(op, "inspect 6400 64 0"));
        assertEquals("Integer must not be less than 1, found 0", run(op, "stock 6104 64 0 0"));
        TestHost.launcher().leave(guest);
        TestHost.launcher().leave(op);
    }

    @Test
    void aLatchedMachineStaysLatchedThroughLoadingUntilAnOperatorResetsIt() {
        machines(6200);
        ServerPlayer op = player("cmd-op3", 2, 6200);
        TradingMachineBlockEntity t1 = (TradingMachineBlockEntity) LEVEL.getBlockEntity(new BlockPos(6200, 64, 0));
        // The latch and its reason are written into the saved tag and loaded back. The test then
        // checks that inspect shows unsafe=true and that one reset clears it.
        CompoundTag saved = t1.saveCustomOnly(LEVEL.registryAccess());
        saved.putBoolean("unsafe_latched", true);
        saved.putString("unsafe_reason", "concurrent_input_change_ambiguous");
        t1.loadCustomOnly(VersionCompat.input(saved, LEVEL.registryAccess()));
        assertTrue(run(op, "inspect 6200 64 0").contains("unsafe=true"));
        assertTrue(run(op, "resetunsafe 6200 64 0").contains("unsafe=false"));
        assertEquals("Machine is not latched unsafe", run(op, "resetunsafe 6200 64 0"));
        TestHost.launcher().leave(op);
    }
}
