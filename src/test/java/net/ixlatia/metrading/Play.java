package net.ixlatia.metrading;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

/** What the tests do as a player would, in the level TestHost booted. */
public final class Play {
    public static ServerLevel level() {
        return TestHost.launcher().server().overworld();
    }

    /** A player joins and stands two blocks south of x, 64, 0. */
    public static ServerPlayer player(String name, int x) {
        ServerPlayer player = TestHost.launcher().join(name);
        player.setPos(x + 0.5, 64, 2.5);
        return player;
    }

    /** A right click on the top of the block at pos with held in the main hand. */
    public static InteractionResult use(ServerPlayer player, ItemStack held, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** The player places the block item against pos; the block entity it got. */
    @SuppressWarnings("unchecked")
    public static <T> T place(ServerPlayer player, ItemLike item, BlockPos pos) {
        assertTrue(use(player, new ItemStack(item), pos).consumesAction());
        return (T) level().getBlockEntity(pos);
    }

    /** The mod's config file, which the running host reads again at its next tick. */
    public static Path configFile() {
        TestHost.launcher();
        return FMLPaths.CONFIGDIR.get().resolve("metrading-synced.toml");
    }

    public static String lastMessage(ServerPlayer player) {
        return player.overlayMessages().get(player.overlayMessages().size() - 1).getString();
    }

    private Play() {}
}
