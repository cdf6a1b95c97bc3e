// Stand-in for Minecraft's BlockPlaceContext: who places which stack where.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class BlockPlaceContext {
    private final Level level;
    private final @Nullable Player player;
    private final ItemStack itemInHand;
    private final BlockPos clickedPos;

    /** {@code clickedPos} is where the block would go. */
    public BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack itemInHand, BlockPos clickedPos) {
        // The hand is dropped here, unlike Minecraft, whose context keeps it for getHand.
        this.level = level;
        this.player = player;
        this.itemInHand = itemInHand;
        this.clickedPos = clickedPos;
    }

    public Level getLevel() {
        return level;
    }

    public @Nullable Player getPlayer() {
        return player;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public BlockPos getClickedPos() {
        return clickedPos;
    }
}
