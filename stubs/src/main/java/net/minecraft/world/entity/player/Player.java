// Stand-in for Minecraft's Player: inventory, hands, game mode, permissions and received messages.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory();
    private GameType gameMode = GameType.SURVIVAL;
    private PermissionSet permissions = PermissionSet.NONE;
    private boolean shiftKeyDown;
    private final List<Component> systemMessages = new ArrayList<>();
    private final List<Component> overlayMessages = new ArrayList<>();

    protected Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level);
        setUUID(uuid);
        this.name = name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getItem(0) : inventory.offhand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.setItem(0, stack);
        else inventory.offhand = stack;
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public void setPermissions(PermissionSet permissions) {
        this.permissions = permissions;
    }

    /** No spawn protection or world border in this stand-in world. */
    public boolean mayInteract(ServerLevel level, BlockPos pos) {
        return true;
    }

    /** Adventure and spectator players may not build. */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        return gameMode == GameType.SURVIVAL || gameMode == GameType.CREATIVE;
    }

    /** Throws the stack into the world from the player's chest height; null when empty. */
    public @Nullable ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getY() + 1.32, getZ(), stack);
        return level().addFreshEntity(entity) ? entity : null;
    }

    public void sendSystemMessage(Component message) {
        systemMessages.add(message);
    }

    public void sendOverlayMessage(Component message) {
        overlayMessages.add(message);
    }

    /** Chat lines received so far, oldest first. */
    public List<Component> systemMessages() {
        return systemMessages;
    }

    /** Action-bar lines received so far, oldest first. */
    public List<Component> overlayMessages() {
        return overlayMessages;
    }

    /**
     * A right click on a block, handled as the server does: the block's use with the held item,
     * then its empty-hand use, then placing a held block item. Sneaking with anything in hand
     * skips the block's own use.
     */
    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = getItemInHand(hand);
        BlockState state = level().getBlockState(hit.getBlockPos());
        boolean holding = !getMainHandItem().isEmpty() || !inventory.offhand.isEmpty();
        if (!(isShiftKeyDown() && holding)) {
            InteractionResult result = state.useItemOn(stack, level(), this, hand, hit);
            if (result.consumesAction() || result == InteractionResult.FAIL) return result;
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                InteractionResult empty = state.useWithoutItem(level(), this, hit);
                if (empty.consumesAction() || empty == InteractionResult.FAIL) return empty;
            }
        }
        if (stack.getItem() instanceof BlockItem blockItem && !stack.isEmpty()) {
            BlockPos target = state.isAir() ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
            return blockItem.place(new BlockPlaceContext(level(), this, hand, stack, target));
        }
        return InteractionResult.PASS;
    }

    /** Breaks the block as the server does; with no loot tables here the block itself drops nothing. */
    public boolean destroyBlock(BlockPos pos) {
        return mayUseItemAt(pos, Direction.UP, getMainHandItem()) && level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Uses the held item on an entity; entities have no use of their own here. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || !(entity instanceof LivingEntity living)) return InteractionResult.PASS;
        return stack.getItem().interactLivingEntity(stack, this, living, hand);
    }
}
