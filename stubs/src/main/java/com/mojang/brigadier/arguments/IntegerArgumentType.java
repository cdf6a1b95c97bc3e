// Stand-in for Brigadier's IntegerArgumentType: an integer within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class IntegerArgumentType {
    public static ArgumentType<Integer> integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    /**
     * Gives a bare parser, unlike Brigadier's IntegerArgumentType, which also exposes its bounds.
     */
    public static ArgumentType<Integer> integer(int min, int max) {
        return reader -> {
            int start = reader.getCursor();
            int value = reader.readInt();
            if (value < min || value > max) {
                throw reader.error("Integer must not be " + (value < min ? "less than " + min : "more than " + max)
                        + ", found " + value, start);
            }
            return value;
        };
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }
}
