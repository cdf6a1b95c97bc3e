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
    public record Coordinates(double x, boolean relativeX, double y, boolean relativeY, double z, boolean relativeZ) {
        public BlockPos getBlockPos(CommandSourceStack source) {
            Vec3 at = source.getPosition();
            return BlockPos.containing(relativeX ? at.x() + x : x, relativeY ? at.y() + y : y, relativeZ ? at.z() + z : z);
        }
    }

    private record Part(double value, boolean relative) {}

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

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Part x = part(reader, start);
        Part y = separatedPart(reader, start);
        Part z = separatedPart(reader, start);
        return new Coordinates(x.value(), x.relative(), y.value(), y.relative(), z.value(), z.relative());
    }

    private static Part separatedPart(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw reader.error("Incomplete (expected 3 coordinates)", start);
        }
        reader.skip();
        return part(reader, start);
    }

    private static Part part(StringReader reader, int start) throws CommandSyntaxException {
        int at = reader.getCursor();
        boolean relative = reader.canRead() && reader.peek() == '~';
        if (relative) reader.skip();
        if (relative && (!reader.canRead() || reader.peek() == ' ')) return new Part(0.0, true);
        try {
            return relative ? new Part(reader.readDouble(), true) : new Part(reader.readInt(), false);
        } catch (CommandSyntaxException e) {
            reader.setCursor(start);
            throw reader.error("Invalid block position coordinate", at);
        }
    }
}
