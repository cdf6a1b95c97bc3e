/*
 * Drives TradingConfigScreen as a client would, against the server of the shared launcher.
 * machine() places a machine block, joins a named player two blocks from it and houses a farmer
 * that has two offers. use() right-clicks the block and asserts that the config screen opened.
 * press() waits two ticks and then clicks a widget found by its label prefix. The server's session
 * rules count in launcher ticks, so the order and number of tick() calls between clicks decide
 * which packets are accepted. The first test covers mode, stock, pattern and offer choice, and
 * removing a villager. The second covers throttle, expiry, reach, token and logout. Each test uses
 * its own block positions.
 */
package net.ixlatia.metrading.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Client;
import host.Launcher;

import java.nio.file.Path;
import java.util.List;

import net.ixlatia.metrading.TestHost;
import net.ixlatia.metrading.client.TradingConfigScreen;
import net.ixlatia.metrading.core.AutomationMode;
import net.ixlatia.metrading.core.ModContent;
import net.ixlatia.metrading.core.StackData;
import net.ixlatia.metrading.core.TradingMachineBlockEntity;
import net.ixlatia.metrading.core.VersionCompat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The configuration screen driven as a player would: use the machine, press its widgets. */
class ConfigScreenTest {
    /**
     * One launcher, and so one server and world, is shared by every test in the class.
     */
    static final Launcher LAUNCHER = TestHost.launcher();

    /** A machine at pos housing a farmer with two offers, and a player beside it. */
    static TradingMachineBlockEntity machine(Block block, BlockPos pos, String player) {
        ServerLevel level = LAUNCHER.server().overworld();
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        // The player stands 2 blocks south of the block's centre, which is within reach. Later the
        // player is moved to 12 blocks away to break that.
        LAUNCHER.join(player).setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        TradingMachineBlockEntity machine = (TradingMachineBlockEntity) level.getBlockEntity(pos);
        // houseVillager takes saved villager data and reports success, which the test asserts.
        assertTrue(machine.houseVillager(villager(level, VillagerProfession.FARMER)));
        return machine;
    }

    static CompoundTag villager(ServerLevel level, ResourceKey<VillagerProfession> profession) {
        // The generated offers are replaced by two fixed ones: 1 emerald for bread and 2 emeralds
        // for cooked beef, each with 12 uses.
        Villager villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.LOAD);
        villager.setVillagerData(villager.getVillagerData().withProfession(level.registryAccess(), profession));
        villager.getOffers().clear();
        villager.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), new ItemStack(Items.BREAD), 12, 2, 0.05f));
        villager.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 2), new ItemStack(Items.COOKED_BEEF), 12, 2, 0.05f));
        CompoundTag data = new CompoundTag();
        // The villager is handed over as a saved tag, not as a live entity in the world.
        assertTrue(VersionCompat.saveEntity(villager, data));
        return data;
    }

    static TradingConfigScreen use(BlockPos pos) {
        Client.player().useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
        // Fails the test if the click opened no screen or a different one.
        return assertInstanceOf(TradingConfigScreen.class, Minecraft.getInstance().gui.screen());
    }

    static AbstractWidget widget(TradingConfigScreen screen, String label) {
        // A prefix match lets "Offer 2" find a label that ends with "Selected". The first match in
        // child order wins, and no match throws, so this call doubles as an assertion.
        return screen.children().stream().filter(w -> w.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
    }

    static void click(TradingConfigScreen screen, String label) {
        AbstractWidget widget = widget(screen, label);
        // Clicks one pixel inside the widget's top-left corner. The assertion fails if the screen
        // did not handle the click.
        assertTrue(screen.mouseClicked(widget.getX() + 1, widget.getY() + 1), label);
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            LAUNCHER.tick();
        }
    }

    /** Clicks the open screen's labelled widget after the two ticks the server wants between packets. */
    static void press(String label) {
        ticks(2);
        click(screen(), label);
    }

    static TradingConfigScreen screen() {
        return (TradingConfigScreen) Minecraft.getInstance().gui.screen();
    }

    @Test
    void screenOpensAndChangesTheMachine() throws Exception {
        BlockPos t2 = new BlockPos(7000, 64, 0);
        TradingMachineBlockEntity machine = machine(ModContent.AUTO_TRADE_INTERFACE.get(), t2, "Configurer");
        use(t2);
        assertEquals(List.of("Offer 1", "Offer 2"), screen().children().stream()
                .map(w -> w.getMessage().getString()).filter(s -> s.startsWith("Offer")).map(s -> s.substring(0, 7)).toList());

        AutomationMode before = machine.offerConfiguration(0, 0).mode();
        // Cycles through the modes by ordinal, so the last mode wraps round to the first.
        AutomationMode next = AutomationMode.values()[(before.ordinal() + 1) % AutomationMode.values().length];
        press("Mode");
        assertEquals(next, machine.offerConfiguration(0, 0).mode());
        EditBox stock = (EditBox) screen().children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        // The field is cleared first so that the typed text is the whole value.
        stock.setValue("");
        // The field keeps only the digits typed.
        stock.insertText("2x50");
        press("Apply");
        // Only the digits of "2x50" are kept, which gives 250.
        assertEquals(250L, machine.offerConfiguration(0, 0).stockTarget());
        press("Pattern: Off");
        assertTrue(machine.offerConfiguration(0, 0).patternEnabled());
        // This throws unless the button's label now reads "Pattern: On".
        widget(screen(), "Pattern: On");
        press("Offer 2");
        // The index is zero-based, so 1 is the second offer.
        assertEquals(1, machine.configurationState(null, t2, "").slots().get(0).selectedOffer());
        assertTrue(widget(screen(), "Offer 2").getMessage().getString().endsWith("Selected"));
        Client.drawScreen(Path.of("target/config-screen.png"));

        BlockPos t3 = new BlockPos(7010, 64, 0);
        TradingMachineBlockEntity array = machine(ModContent.TRADING_ARRAY.get(), t3, "Arranger");
        // The array now holds the farmer in slot 0 and a librarian in slot 1.
        assertTrue(array.houseVillager(villager(Client.player().level(), VillagerProfession.LIBRARIAN)));
        use(t3);
        press("Slot 2");
        // The selected slot's button is inactive.
        assertFalse(widget(screen(), "Slot 2").active);
        // All 36 main inventory slots are filled, leaving no room for the carrier, so the Remove
        // below is refused.
        for (int i = 0; i < 36; i++) {
            Client.player().getInventory().setItem(i, new ItemStack(Items.BREAD));
        }
        press("Remove");
        assertTrue(array.hasVillager(1));
        // Freeing slot 5 lets the next Remove succeed, and the carrier holding the villager lands
        // in that slot.
        Client.player().getInventory().setItem(5, ItemStack.EMPTY);
        press("Remove");
        assertFalse(array.hasVillager(1));
        assertTrue(array.hasVillager(0));
        ItemStack carrier = Client.player().getInventory().getItem(5);
        assertTrue(carrier.is(ModContent.VILLAGER_CARRIER.get()) && StackData.VILLAGER.has(carrier));
        widget(screen(), "Slot 2: empty");
    }

    @Test
    void sessionRulesGuardEveryPacket() {
        BlockPos pos = new BlockPos(7020, 64, 0);
        TradingMachineBlockEntity machine = machine(ModContent.AUTO_TRADE_INTERFACE.get(), pos, "Guarded");
        // Throttle: packets less than two ticks after the last accepted one are dropped unanswered.
        use(pos);
        // This click is accepted and turns the pattern on. The click in the same tick and the one
        // a single tick later are dropped, so the pattern stays on.
        click(screen(), "Pattern: Off");
        click(screen(), "Pattern: On");
        ticks(1);
        click(screen(), "Pattern: On");
        assertTrue(machine.offerConfiguration(0, 0).patternEnabled());
        ticks(1);
        // This click comes two ticks after the accepted one, so it is accepted and turns the
        // pattern off.
        click(screen(), "Pattern: On");
        assertFalse(machine.offerConfiguration(0, 0).patternEnabled());

        // Expiry: 1200 ticks after the last accepted packet the session still holds, one more and it is denied.
        ticks(1200);
        // Exactly 1200 ticks after the last accepted packet, this click is still accepted and
        // turns the pattern back on.
        click(screen(), "Pattern: Off");
        assertTrue(machine.offerConfiguration(0, 0).patternEnabled());
        ticks(1201);
        // After 1201 ticks the click is denied, so the pattern stays on and the screen's Refresh
        // button goes inactive.
        click(screen(), "Pattern: On");
        assertTrue(machine.offerConfiguration(0, 0).patternEnabled());
        assertFalse(widget(screen(), "Refresh").active);

        // Reach is checked again on every packet.
        use(pos);
        // Moves the player 12 blocks from the block, which is out of reach.
        Client.player().setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 12.5);
        press("Pattern: On");
        assertTrue(machine.offerConfiguration(0, 0).patternEnabled());
        assertFalse(widget(screen(), "Refresh").active);
        Client.player().setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);

        // A stale token ends the session: neither the old screen nor the new one changes anything.
        TradingConfigScreen stale = use(pos);
        use(pos);
        ticks(2);
        click(stale, "Pattern: On");
        press("Pattern: On");
        assertTrue(machine.offerConfiguration(0, 0).patternEnabled());
        assertTrue(widget(screen(), "Refresh").active);

        // Logging out ends the session, so the same player back again holds none.
        TradingConfigScreen before = use(pos);
        // The player leaves and rejoins under the same name. The old screen's click after two
        // ticks still changes nothing.
        LAUNCHER.leave(Client.player());
        LAUNCHER.join("Guarded").setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        ticks(2);
        click(before, "Pattern: On");
        assertTrue(machine.offerConfiguration(0, 0).patternEnabled());
    }
}
