// Stand-in for Brigadier's StringReader: a cursor over a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Function;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    private static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    /** Reads up to the next whitespace, for tokens such as "~" or "~-2". */
    public String readToken() {
        int start = cursor;
        while (canRead() && !Character.isWhitespace(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        return readNumber("integer", Integer::parseInt);
    }

    public double readDouble() throws CommandSyntaxException {
        return readNumber("double", Double::parseDouble);
    }

    private <T> T readNumber(String kind, Function<String, T> parser) throws CommandSyntaxException {
        int start = cursor;
        String token = readToken();
        try {
            return parser.apply(token);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error(token.isEmpty() ? "Expected " + kind : "Invalid " + kind + " '" + token + "'", start);
        }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String token = readUnquotedString();
        if (token.equals("true")) return true;
        if (token.equals("false")) return false;
        cursor = start;
        throw error(token.isEmpty() ? "Expected bool" : "Invalid bool, expected true or false but found '" + token + "'", start);
    }

    public CommandSyntaxException error(String message, int at) {
        return new CommandSyntaxException(message, at);
    }
}
