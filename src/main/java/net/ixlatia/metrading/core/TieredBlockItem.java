/*
 * A block item that adds one translated tooltip line and, when it is given a TradingTier, asks
 * QuestGate on the server whether the block may be placed.
 */
package net.ixlatia.metrading.core;

import java.util.function.Consumer;

import net.ixlatia.metrading.progression.QuestGate;
import net.ixlatia.metrading.progression.TradingTier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public final class TieredBlockItem extends BlockItem {
	private final String tooltipKey;
	private final @Nullable TradingTier tier;

	/**
	 * No tier is passed here, so place never gates this item.
	 */
	public TieredBlockItem(final Block block, final Item.Properties properties, final String tooltipKey) {
		this(block, properties, tooltipKey, null);
	}

	public TieredBlockItem(
			final Block block,
			final Item.Properties properties,
			final String tooltipKey,
			final @Nullable TradingTier tier) {
		super(block, properties);
		this.tooltipKey = tooltipKey;
		this.tier = tier;
	}

	@Override
	public InteractionResult place(final BlockPlaceContext context) {
		// The gate is checked only on the server; the client always goes on to the normal
		// placement.
		if (this.tier != null && !context.getLevel().isClientSide()) {
			// A player who fails the gate sees the gate's feedback on the action bar and nothing
			// is placed.
			if (context.getPlayer() instanceof ServerPlayer player) {
				final QuestGate.Decision gate = QuestGate.check(player, this.tier);
				if (!gate.allowed()) {
					VersionCompat.actionBar(player, gate.feedback());
					return InteractionResult.FAIL;
				}
			} else if (QuestGate.isConfigured(this.tier)) {
				return InteractionResult.FAIL;
			}
		}
		return super.place(context);
	}

	@Override
	public void appendHoverText(
			final ItemStack stack,
			final Item.TooltipContext context,
			final TooltipDisplay display,
			final Consumer<Component> lines,
			final TooltipFlag flag) {
		// Only the one translated line is added; the superclass tooltip is not called.
		lines.accept(Component.translatable(this.tooltipKey));
	}
}
