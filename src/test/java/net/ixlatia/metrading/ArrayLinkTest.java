/*
 * Plays the Array Link end to end with two joined players. The owner binds a card to a Trading
 * Array, pairs a distant Array Link with it, and opens and edits the array's screen from the link.
 * The test then checks that the array's chunk is force-loaded and freed correctly through
 * breaking, reloading, config changes and replacement of the array. The stranger shows that card
 * binding is refused to anyone but the owner, and setting() rewrites the shared config file so
 * each failure case reads its changed value.
 */
package net.ixlatia.metrading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.ixlatia.metrading.Play.configFile;
import static net.ixlatia.metrading.Play.lastMessage;
import static net.ixlatia.metrading.Play.level;
import static net.ixlatia.metrading.Play.place;
import static net.ixlatia.metrading.Play.use;

import host.Launcher;

import java.io.IOException;
import java.nio.file.Files;

import net.ixlatia.metrading.client.TradingConfigScreen;
import net.ixlatia.metrading.core.ArrayLinkBlockEntity;
import net.ixlatia.metrading.core.ModContent;
import net.ixlatia.metrading.core.TradingArrayBlockEntity;
import net.ixlatia.metrading.core.VersionCompat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

import org.junit.jupiter.api.Test;

/** An Array Link at x = 8000 and its Trading Array 20 chunks away, played by their owner. */
class ArrayLinkTest {
    private static final Launcher LAUNCHER = TestHost.launcher();
    private static final BlockPos LINK = new BlockPos(8000, 64, 0);
    /**
     * ARRAY is 320 blocks east of LINK: chunk 520 against chunk 500, a distance of 20 chunks,
     * which the later limit of 19 falls short of.
     */
    private static final BlockPos ARRAY = new BlockPos(8320, 64, 0);

    private static void stand(ServerPlayer player, BlockPos near) {
        // The player stands two blocks south of the block, close to it and far from the other
        // position's chunk.
        player.setPos(near.getX() + 0.5, near.getY(), near.getZ() + 2.5);
    }

    /** Writes the config file with one setting changed and lets the host read it. */
    private static void setting(String first, String key, Object value) throws IOException {
        // Each call starts from the original text, so only the named key differs and any key
        // changed by an earlier call is back to its original value.
        Files.writeString(configFile(), first.replaceFirst("(?m)^" + key + " = .*$", key + " = " + value));
        // One tick lets the host read the file again.
        LAUNCHER.tick();
    }

    @Test
    void theOwnerLinksOpensRemotelyAndKeepsTheArrayLoaded() throws IOException {
        // The stranger joins first and also stands at the array, so it is the owner check, not
        // distance, that refuses it.
        ServerPlayer other = LAUNCHER.join("stranger");
        // Joined last, the owner is the one the client plays.
        ServerPlayer owner = LAUNCHER.join("linker");
        stand(owner, ARRAY);
        stand(other, ARRAY);
        TradingArrayBlockEntity array = place(owner, ModContent.TRADING_ARRAY_ITEM.get(), ARRAY);
        Villager villager = EntityTypes.VILLAGER.create(level(), EntitySpawnReason.LOAD);
        villager.setVillagerData(villager.getVillagerData().withProfession(level().registryAccess(), VillagerProfession.FARMER));
        villager.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), new ItemStack(Items.BREAD), 12, 2, 0.05f));
        CompoundTag data = new CompoundTag();
        // houseVillager runs only if the villager's data was saved.
        assertTrue(VersionCompat.saveEntity(villager, data) && array.houseVillager(data));

        assertEquals(InteractionResult.FAIL, use(other, new ItemStack(ModContent.ARRAY_LINK_CARD.get()), ARRAY));
        assertEquals("Access denied: only the owner or an operator can do this.", lastMessage(other));
        assertEquals(InteractionResult.SUCCESS, use(owner, new ItemStack(ModContent.ARRAY_LINK_CARD.get()), ARRAY));
        // After the successful use, the card in the owner's hand carries the array's binding and
        // is used for pairing.
        ItemStack card = owner.getMainHandItem();

        stand(owner, LINK);
        stand(other, LINK);
        ArrayLinkBlockEntity link = place(owner, ModContent.ARRAY_LINK_ITEM.get(), LINK);
        // With both players 20 chunks away, the array's chunk is unloaded before pairing, so its
        // later presence comes from the link.
        assertFalse(level().hasChunkAt(ARRAY));
        assertEquals(InteractionResult.SUCCESS, use(owner, card, LINK));
        assertEquals("Array Link paired: linked and ready", lastMessage(owner));
        assertTrue(level().hasChunkAt(ARRAY));

        // The T3's screen opens at the link, and a change made there lands on the T3.
        use(owner, ItemStack.EMPTY, LINK);
        // Using the link with an empty hand opens the array's screen on the client that plays the
        // owner.
        TradingConfigScreen screen = assertInstanceOf(TradingConfigScreen.class, Minecraft.getInstance().gui.screen());
        LAUNCHER.tick();
        LAUNCHER.tick();
        // The click goes to the first widget labelled Pattern: Off; the assertion below shows that
        // the change reached the array's offer 0 of slot 0.
        AbstractWidget pattern = screen.children().stream()
                .filter(w -> w.getMessage().getString().equals("Pattern: Off")).findFirst().orElseThrow();
        assertTrue(screen.mouseClicked(pattern.getX() + 1, pattern.getY() + 1));
        assertTrue(array.offerConfiguration(0, 0).patternEnabled());

        // Breaking the link frees the chunk; the link loaded from its save holds it again.
        CompoundTag saved = link.saveWithFullMetadata(level().registryAccess());
        assertTrue(owner.destroyBlock(LINK));
        assertFalse(level().hasChunkAt(ARRAY));
        level().setBlock(LINK, ModContent.ARRAY_LINK.get().defaultBlockState(), 3);
        ArrayLinkBlockEntity loaded = (ArrayLinkBlockEntity) level().getBlockEntity(LINK);
        // Loading the saved data is enough for the new link to resolve the same array and load its
        // chunk again.
        loaded.loadWithComponents(VersionCompat.input(saved, level().registryAccess()));
        assertSame(array, loaded.resolveTarget());
        assertTrue(level().hasChunkAt(ARRAY));

        String first = Files.readString(configFile());
        try {
            // Each failure case changes a single setting from the original: first force loading,
            // then a distance limit of 19 against the actual 20 chunks, then a force-load limit of
            // 0.
            setting(first, "arrayLinkForceLoading", false);
            assertEquals(InteractionResult.FAIL, use(owner, ItemStack.EMPTY, LINK));
            assertEquals("Array Link failed: target chunk is unloaded; force loading is disabled", lastMessage(owner));
            assertFalse(level().hasChunkAt(ARRAY));
            setting(first, "arrayLinkMaxDistanceChunks", 19);
            assertEquals(InteractionResult.FAIL, use(owner, ItemStack.EMPTY, LINK));
            assertEquals("Array Link failed: target exceeds the configured link distance", lastMessage(owner));
            setting(first, "arrayLinkMaxForceLoaded", 0);
            assertEquals(InteractionResult.FAIL, use(owner, ItemStack.EMPTY, LINK));
            assertEquals("Array Link failed: force-loaded Array Link limit reached in this dimension", lastMessage(owner));
        } finally {
            // The original config is restored in finally so later tests read it, with one tick for
            // the host to reload it.
            Files.writeString(configFile(), first);
            LAUNCHER.tick();
        }

        // A new T3 in the old one's place is not the paired one.
        assertSame(array, loaded.resolveTarget());
        stand(owner, ARRAY);
        assertTrue(owner.destroyBlock(ARRAY));
        // The new array has the same position and owner but is a new block entity, so the link's
        // stored identity no longer matches.
        place(owner, ModContent.TRADING_ARRAY_ITEM.get(), ARRAY);
        stand(owner, LINK);
        assertEquals(InteractionResult.FAIL, use(owner, ItemStack.EMPTY, LINK));
        assertEquals("Array Link failed: target identity or ownership no longer matches", lastMessage(owner));
        // The failed check leaves the array's chunk unloaded.
        assertFalse(level().hasChunkAt(ARRAY));
    }
}
