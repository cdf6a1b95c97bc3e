// Stand-in for Brigadier's StringArgumentType: a single unquoted word.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType {
    public static ArgumentType<String> word() {
        return reader -> {
            int start = reader.getCursor();
            String word = reader.readUnquotedString();
            // An empty word fails here, whereas Brigadier's word() returns the empty string.
            if (word.isEmpty()) throw reader.error("Expected a word", start);
            return word;
        };
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
}
