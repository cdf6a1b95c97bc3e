/*
 * Holds the villager carrier item. Used on a villager, it saves the villager, checks the data with
 * VillagerAdmission, stores it on a fresh stack and removes the villager. Only the server saves,
 * validates and writes data; the client only returns early results. StackData.VILLAGER decides
 * whether a carrier is full, and the tooltip reads the same data.
 */
package net.ixlatia.metrading.core;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** An item that captures a villager and holds its saved data as a stack component. */
public final class VillagerCarrierItem extends Item {
    public VillagerCarrierItem(Properties properties) {
        super(properties);
    }

    public static boolean isEmptyCarrier(ItemStack stack) {
        // Any other item returns false, even when it has no villager data.
        return stack.is(ModContent.VILLAGER_CARRIER.get()) && !StackData.VILLAGER.has(stack);
    }

    static ItemStack filled(CompoundTag villagerData) {
        ItemStack stack = new ItemStack(ModContent.VILLAGER_CARRIER.get());
        // Stores a copy, so later edits to the caller's tag do not reach the stack.
        StackData.VILLAGER.write(stack, villagerData.copy());
        return stack;
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // A full carrier or a non-villager target passes the interaction on instead of failing it.
        if (!(target instanceof Villager villager) || StackData.VILLAGER.has(stack)) return InteractionResult.PASS;
        Level level = player.level();
        BlockPos pos = villager.blockPosition();
        // Checks both level-level interaction rights and item-use rights at the villager's
        // position.
        if (!VersionCompat.mayInteract(player, level, pos) || !player.mayUseItemAt(pos, Direction.UP, stack)) return InteractionResult.FAIL;
        if (villager.isBaby() || villager.isTrading()) {
            // Only the server sends the rejection message; both sides fail.
            if (!level.isClientSide()) VersionCompat.actionBar(player, Component.translatable("message.metrading.capture_rejected"));
            return InteractionResult.FAIL;
        }
        // The client stops here with SUCCESS. Saving, validation and removal happen only on the
        // server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        CompoundTag capture = new CompoundTag();
        // A villager that will not save, or whose saved data fails admission, such as a jobless
        // one, is left in the world.
        if (!VersionCompat.saveEntity(villager, capture) || !VillagerAdmission.validate(capture, level).accepted()) {
            VersionCompat.actionBar(player, Component.translatable("message.metrading.villager_admission_rejected"));
            return InteractionResult.FAIL;
        }

        ItemStack filled = filled(capture);
        // Checks that the data actually reached the stack before the villager is discarded, so a
        // failed write never loses the villager.
        if (!StackData.VILLAGER.has(filled)) return InteractionResult.FAIL;
        // The filled stack replaces the hand's stack before the villager is removed.
        player.setItemInHand(hand, filled);
        villager.discard();
        VersionCompat.actionBar(player, Component.translatable("message.metrading.captured"));
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> components, TooltipFlag tooltipFlag) {
        // Shows the full label whenever villager data is present, without reading the data itself.
        components.accept(Component.translatable(StackData.VILLAGER.has(stack)
                ? "tooltip.metrading.carrier_full"
                : "tooltip.metrading.carrier_empty"));
    }
}
