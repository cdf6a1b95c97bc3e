// Stand-in for Brigadier's CommandSyntaxException: a command line that could not be parsed or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, -1);
    }

    public CommandSyntaxException(String message, int cursor) {
        super(message);
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }
}
