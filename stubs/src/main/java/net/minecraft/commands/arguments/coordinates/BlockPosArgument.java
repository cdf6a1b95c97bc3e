// Stand-in for Minecraft's BlockPosArgument: "x y z" block coordinates, each absolute or "~" relative.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    /** Parsed coordinates; relative ones are offsets from the source's position. */
    public record Coordinates(double[] values, boolean[] relative) {
        public BlockPos getBlockPos(CommandSourceStack source) {
            Vec3 at = source.getPosition();
            double[] origin = {at.x(), at.y(), at.z()};
            for (int i = 0; i < 3; i++) origin[i] = (relative[i] ? origin[i] : 0) + values[i];
            return BlockPos.containing(origin[0], origin[1], origin[2]);
        }
    }

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    /** The position, which must be loaded and inside the world. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        BlockPos pos = context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
        ServerLevel level = context.getSource().getLevel();
        if (!level.hasChunkAt(pos)) throw new CommandSyntaxException("That position is not loaded");
        if (!level.isInWorldBounds(pos)) throw new CommandSyntaxException("That position is out of this world");
        return pos;
    }

    /**
     * Minecraft also reads "^" coordinates, which are local to the way the source faces; this stub
     * reads only absolute and "~" values, so it does not accept a "^" coordinate.
     */
    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0 && (!reader.canRead() || reader.peek() != ' ')) throw reader.error("Incomplete (expected 3 coordinates)", start);
            if (i > 0) reader.skip();
            int at = reader.getCursor();
            relative[i] = reader.canRead() && reader.peek() == '~';
            if (relative[i]) reader.skip();
            if (relative[i] && (!reader.canRead() || reader.peek() == ' ')) continue;
            try {
                values[i] = relative[i] ? reader.readDouble() : reader.readInt();
            } catch (CommandSyntaxException e) {
                throw reader.error("Invalid block position coordinate", at);
            }
        }
        return new Coordinates(values, relative);
    }
}
