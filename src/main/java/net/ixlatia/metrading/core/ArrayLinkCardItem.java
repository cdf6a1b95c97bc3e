/*
 * Writes and reads the target binding that an Array Link card carries from a Trading Array to a
 * link block. bind checks ownership, then stores the dimension, packed position, configuration id
 * and owner in the stack's array-link data. binding parses that data back into a Binding record,
 * or null when any part is missing or malformed. The tooltip shows either a blank-card line or the
 * bound coordinates.
 */
package net.ixlatia.metrading.core;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jetbrains.annotations.Nullable;

public final class ArrayLinkCardItem extends Item {
    private static final String DIMENSION = "dimension";
    private static final String POSITION = "position";
    private static final String ARRAY_ID = "array_id";
    private static final String OWNER = "owner";

    public ArrayLinkCardItem(Properties properties) {
        super(properties);
    }

    public static boolean bind(ItemStack stack, Player player, TradingArrayBlockEntity array) {
        UUID owner = array.ownerId();
        // Refused unless ArrayLinkSecurity lets this player, given operator status, act for the
        // array's owner; the stack is left unchanged on refusal.
        if (!ArrayLinkSecurity.mayBind(owner, player.getUUID(), VersionCompat.isOperator(player))) {
            return false;
        }
        CompoundTag tag = new CompoundTag();
        // The dimension recorded is the player's current level, not one read from the array.
        tag.putString(DIMENSION, VersionCompat.id(player.level().dimension()).toString());
        // The position is packed into one long with BlockPos.asLong and unpacked with BlockPos.of
        // when read.
        tag.putLong(POSITION, array.getBlockPos().asLong());
        Nbt.putUUID(tag, ARRAY_ID, array.configurationId());
        Nbt.putUUID(tag, OWNER, owner);
        StackData.ARRAY_LINK.write(stack, tag);
        return true;
    }

    public static @Nullable Binding binding(ItemStack stack) {
        CompoundTag tag = StackData.ARRAY_LINK.read(stack);
        if (tag == null) {
            return null;
        }
        // A malformed dimension string parses to null, and then the whole card reads as unbound.
        Identifier dimension = Identifier.tryParse(Nbt.getString(tag, DIMENSION));
        if (dimension == null || !tag.contains(POSITION) || Nbt.getUUID(tag, ARRAY_ID) == null
                || Nbt.getUUID(tag, OWNER) == null) {
            return null;
        }
        return new Binding(dimension, BlockPos.of(Nbt.getLong(tag, POSITION)),
                Nbt.getUUID(tag, ARRAY_ID), Nbt.getUUID(tag, OWNER));
    }


    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
        Binding binding = binding(stack);
        if (binding == null) {
            lines.accept(Component.translatable("tooltip.metrading.array_link_card_blank"));
            return;
        }
        BlockPos position = binding.pos();
        lines.accept(Component.translatable("tooltip.metrading.array_link_card_bound",
                position.getX(), position.getY(), position.getZ()));
        lines.accept(Component.translatable("tooltip.metrading.array_link_card_use"));
    }

    /**
     * Immutable snapshot of a card's target; ArrayLinkBlockEntity.pair copies each field into the
     * link.
     */
    public record Binding(Identifier dimension, BlockPos pos, UUID arrayId, UUID owner) {
    }
}
