// Stand-in for Brigadier's StringReader: a cursor over a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Function;
import java.util.function.IntPredicate;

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

    public String readUnquotedString() {
        return readWhile(c -> c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || "_-.+".indexOf(c) >= 0);
    }

    /** Reads up to the next whitespace, for tokens such as "~" or "~-2". */
    public String readToken() {
        return readWhile(c -> !Character.isWhitespace(c));
    }

    private String readWhile(IntPredicate allowed) {
        int start = cursor;
        while (canRead() && allowed.test(peek())) skip();
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        return readNumber("integer", Integer::parseInt);
    }

    public double readDouble() throws CommandSyntaxException {
        return readNumber("double", Double::parseDouble);
    }

    /**
     * The number is read as the whole token up to the next whitespace. Brigadier instead reads
     * only digits, '.' and '-' and stops at any other character. So "12abc" is an invalid integer
     * here, where Brigadier would read 12 and leave "abc".
     */
    private <T> T readNumber(String kind, Function<String, T> parser) throws CommandSyntaxException {
        int start = cursor;
        String token = readToken();
        try {
            return parser.apply(token);
        } catch (NumberFormatException e) {
            throw error("Invalid " + kind + " '" + token + "'", start);
        }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String token = readUnquotedString();
        if (!token.equals("true") && !token.equals("false")) throw error("Invalid bool '" + token + "'", start);
        return token.equals("true");
    }

    public CommandSyntaxException error(String message, int at) {
        return new CommandSyntaxException(message, at);
    }
}
