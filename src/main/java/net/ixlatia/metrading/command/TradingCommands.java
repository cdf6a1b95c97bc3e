/*
 * Builds the /metrading command tree with Brigadier and runs each subcommand through a static
 * handler that acts on one trading machine block entity. Every handler first resolves the machine
 * at the "pos" argument with machine(), and reports through missing() when there is none. Handlers
 * that take a slot then check it with validSlot() against that machine's real slot count. They
 * then call one mutator or query on the machine and echo its status text back. The inspect and
 * slots branches are open to any source, and all other branches require isOperator. Handlers
 * return 1 on success and 0 on failure as the Brigadier result.
 */
package net.ixlatia.metrading.command;

import java.util.Locale;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.ixlatia.metrading.core.AutomationMode;
import net.ixlatia.metrading.core.TradingMachineBlockEntity;
import net.ixlatia.metrading.core.VersionCompat;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only holder; the private constructor at the end stops it from being instantiated, and it
 * keeps no state between commands.
 */
public final class TradingCommands {
    /**
     * Used as a requires predicate, so sources without game-master permission can neither see nor
     * run the gated branches.
     */
    private static boolean isOperator(CommandSourceStack source) {
        return Commands.LEVEL_GAMEMASTERS.check(source.permissions());
    }

    /**
     * Some branches accept a short form that targets slot 0. For example, "offer <pos> 3" selects
     * offer 3 in slot 0, while "offer <pos> 1 3" reads the first integer as the slot and selects
     * offer 3 in slot 1. Slot arguments are capped at 0-5 by the parser, but validSlot still
     * checks each machine's actual count.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("metrading")
            .then(Commands.literal("inspect").then(Commands.argument("pos", BlockPosArgument.blockPos())
                .executes(TradingCommands::inspect)))
            .then(Commands.literal("mode").requires(TradingCommands::isOperator)
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .then(Commands.argument("mode", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                            new String[] { "disabled", "continuous", "stock_keeping" }, builder))
                        .executes(TradingCommands::mode))))
            .then(Commands.literal("stock").requires(TradingCommands::isOperator)
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .then(Commands.argument("count", IntegerArgumentType.integer(1))
                        .executes(TradingCommands::stock))))
            .then(Commands.literal("offer").requires(TradingCommands::isOperator)
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .then(Commands.argument("index", IntegerArgumentType.integer(0))
                        .executes(TradingCommands::offer)
                        .then(Commands.argument("offer", IntegerArgumentType.integer(0))
                            .executes(TradingCommands::slotOffer)))))
            .then(Commands.literal("patterns").requires(TradingCommands::isOperator)
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .then(Commands.argument("enabled", BoolArgumentType.bool())
                        .executes(TradingCommands::patterns))
                    .then(Commands.argument("slot", IntegerArgumentType.integer(0, 5))
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(TradingCommands::slotPatterns)))))
            .then(Commands.literal("resetunsafe").requires(TradingCommands::isOperator)
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(TradingCommands::resetUnsafe)
                    .then(Commands.argument("slot", IntegerArgumentType.integer(0, 5))
                        .executes(TradingCommands::resetSlotUnsafe))))
            .then(Commands.literal("encode").requires(TradingCommands::isOperator)
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(TradingCommands::encode)
                    .then(Commands.argument("slot", IntegerArgumentType.integer(0, 5))
                        .executes(TradingCommands::slotEncode))))
            .then(Commands.literal("slots").then(Commands.argument("pos", BlockPosArgument.blockPos())
                .executes(TradingCommands::summary)
                .then(Commands.argument("slot", IntegerArgumentType.integer(0, 5))
                    .executes(TradingCommands::slotSummary))))
            .then(Commands.literal("release").requires(TradingCommands::isOperator)
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .then(Commands.argument("slot", IntegerArgumentType.integer(0, 5))
                        .executes(TradingCommands::release)))));
    }

    /**
     * Sends the machine summary first, then one line per slot only when the machine has more than
     * one slot, so a single-slot machine gets just the summary.
     */
    private static int inspect(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TradingMachineBlockEntity machine = machine(ctx);
        if (machine == null) return missing(ctx);
        // The false flag keeps this read-only report from being broadcast to other operators,
        // unlike the true flag used after state changes.
        ctx.getSource().sendSuccess(machine::status, false);
        if (machine.slotCount() > 1) {
            for (int slot = 0; slot < machine.slotCount(); slot++) {
                // The lambda can only capture an effectively final local, and the loop variable
                // changes each pass, so it is copied here.
                int index = slot;
                ctx.getSource().sendSuccess(() -> machine.slotStatus(index), false);
            }
        }
        return 1;
    }

    /**
     * The mode is parsed before the machine lookup, so a bad name fails without touching the
     * block. The suggestions are only hints, because word() accepts any word and the catch reports
     * the rest.
     */
    private static int mode(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        AutomationMode value;
        try {
            // Uppercasing with Locale.ROOT maps "stock_keeping" to STOCK_KEEPING whatever the
            // server locale; a locale-specific case mapping could break the enum name.
            value = AutomationMode.valueOf(StringArgumentType.getString(ctx, "mode").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            ctx.getSource().sendFailure(Component.literal("Mode must be disabled, continuous, or stock_keeping"));
            return 0;
        }
        TradingMachineBlockEntity machine = machine(ctx);
        if (machine == null) return missing(ctx);
        machine.setMode(value);
        // Reusing inspect gives the caller the full updated status and its result of 1.
        return inspect(ctx);
    }

    private static int stock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TradingMachineBlockEntity machine = machine(ctx);
        if (machine == null) return missing(ctx);
        // The parser's lower bound of 1 means a stock target of zero or below never reaches the
        // machine.
        machine.setStockTarget(IntegerArgumentType.getInteger(ctx, "count"));
        return inspect(ctx);
    }

    private static int offer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The single-integer form reads "index" as the offer number and always targets slot 0.
        return selectOffer(ctx, 0, IntegerArgumentType.getInteger(ctx, "index"));
    }

    private static int slotOffer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // In the two-integer form the same "index" argument is the slot and "offer" is the offer
        // number.
        return selectOffer(ctx, IntegerArgumentType.getInteger(ctx, "index"),
            IntegerArgumentType.getInteger(ctx, "offer"));
    }

    /**
     * Only the slot is range-checked here; the offer number is passed on with just the parser's
     * non-negative bound.
     */
    private static int selectOffer(CommandContext<CommandSourceStack> ctx, int slot, int offer)
            throws CommandSyntaxException {
        TradingMachineBlockEntity machine = machine(ctx);
        if (machine == null) return missing(ctx);
        if (!validSlot(ctx, machine, slot)) return 0;
        machine.setSelectedOffer(slot, offer);
        // The true flag broadcasts the changed slot status to operators, since the selection
        // altered machine state.
        ctx.getSource().sendSuccess(() -> machine.slotStatus(slot), true);
        return 1;
    }

    private static int patterns(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // With no slot argument, patterns are toggled on slot 0.
        return setPatterns(ctx, 0);
    }

    private static int slotPatterns(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return setPatterns(ctx, IntegerArgumentType.getInteger(ctx, "slot"));
    }

    private static int setPatterns(CommandContext<CommandSourceStack> ctx, int slot)
            throws CommandSyntaxException {
        TradingMachineBlockEntity machine = machine(ctx);
        if (machine == null) return missing(ctx);
        if (!validSlot(ctx, machine, slot)) return 0;
        // The enabled flag is read here because both the short and the slotted branches name it
        // "enabled".
        machine.setPatternsEnabled(slot, BoolArgumentType.getBool(ctx, "enabled"));
        ctx.getSource().sendSuccess(() -> machine.slotStatus(slot), true);
        return 1;
    }

    private static int resetUnsafe(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TradingMachineBlockEntity machine = machine(ctx);
        if (machine == null) return missing(ctx);
        // A false result is reported as the machine not being latched and yields 0 without the
        // status echo.
        if (!machine.resetUnsafe()) {
            ctx.getSource().sendFailure(Component.literal("Machine is not latched unsafe"));
            return 0;
        }
        return inspect(ctx);
    }

    /**
     * The slot is validated before the reset is attempted, so an out-of-range slot gets the range
     * message rather than the latch message.
     */
    private static int resetSlotUnsafe(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TradingMachineBlockEntity machine = machine(ctx);
        if (machine == null) return missing(ctx);
        int slot = IntegerArgumentType.getInteger(ctx, "slot");
        if (!validSlot(ctx, machine, slot)) return 0;
        if (!machine.resetUnsafe(slot)) {
            ctx.getSource().sendFailure(Component.literal("Slot is not latched unsafe"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> machine.slotStatus(slot), true);
        return 1;
    }

    private static int encode(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TradingMachineBlockEntity machine = machine(ctx);
        if (machine == null) return missing(ctx);
        // The unslotted encode asks the machine for its own default selection; any empty result is
        // turned into a failure by givePattern.
        return givePattern(ctx, machine.encodeSelectedPattern());
    }

    private static int slotEncode(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TradingMachineBlockEntity machine = machine(ctx);
        if (machine == null) return missing(ctx);
        int slot = IntegerArgumentType.getInteger(ctx, "slot");
        if (!validSlot(ctx, machine, slot)) return 0;
        return givePattern(ctx, machine.encodeSelectedPattern(slot));
    }

    /**
     * An empty stack means nothing could be encoded, and is checked before the player lookup.
     * getPlayerOrException throws a CommandSyntaxException when the source is not a player.
     */
    private static int givePattern(CommandContext<CommandSourceStack> ctx, ItemStack encoded)
            throws CommandSyntaxException {
        if (encoded.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("Selected offer cannot be encoded"));
            return 0;
        }
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // When the inventory reports it could not store the stack, the stack is dropped at the
        // player through VersionCompat instead.
        if (!player.getInventory().add(encoded)) VersionCompat.drop(player, encoded);
        ctx.getSource().sendSuccess(() -> Component.literal("Encoded selected trade pattern"), false);
        return 1;
    }

    /**
     * Unlike inspect, this prints only the machine summary, with no per-slot lines.
     */
    private static int summary(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TradingMachineBlockEntity machine = machine(ctx);
        if (machine == null) return missing(ctx);
        ctx.getSource().sendSuccess(machine::status, false);
        return 1;
    }

    private static int slotSummary(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TradingMachineBlockEntity machine = machine(ctx);
        if (machine == null) return missing(ctx);
        int slot = IntegerArgumentType.getInteger(ctx, "slot");
        if (!validSlot(ctx, machine, slot)) return 0;
        // Reading the status sends no broadcast, matching the other read-only reports.
        ctx.getSource().sendSuccess(() -> machine.slotStatus(slot), false);
        return 1;
    }

    private static int release(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TradingMachineBlockEntity machine = machine(ctx);
        if (machine == null) return missing(ctx);
        int slot = IntegerArgumentType.getInteger(ctx, "slot");
        if (!validSlot(ctx, machine, slot)) return 0;
        // getPlayer() is null for non-player sources such as the console, and the machine receives
        // that value as given. A false return covers every refusal case named in the message.
        if (!machine.releaseVillager(slot, ctx.getSource().getPlayer())) {
            ctx.getSource().sendFailure(Component.literal(
                "Slot is empty, unsafe, has pending output, or could not release safely"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Released villager from slot " + slot), true);
        return 1;
    }

    /**
     * getLoadedBlockPos throws a CommandSyntaxException when the position is not loaded. A missing
     * block entity, or one of another type, gives null, which callers turn into missing().
     */
    private static TradingMachineBlockEntity machine(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
        return ctx.getSource().getLevel().getBlockEntity(pos) instanceof TradingMachineBlockEntity machine ? machine : null;
    }

    private static boolean validSlot(CommandContext<CommandSourceStack> ctx, TradingMachineBlockEntity machine,
            int slot) {
        // The valid range is 0 up to slotCount minus one. For example, with slotCount 4 and slot 5
        // the check fails and the message reads "Slot must be 0-3 for this machine".
        if (slot >= 0 && slot < machine.slotCount()) return true;
        ctx.getSource().sendFailure(Component.literal("Slot must be 0-"
            + (machine.slotCount() - 1) + " for this machine"));
        return false;
    }

    /**
     * Returning 0 lets each handler write "return missing(ctx)" as its failure result in one step.
     */
    private static int missing(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendFailure(Component.literal("No ME trading machine at the loaded position"));
        return 0;
    }

    private TradingCommands() {
    }
}
