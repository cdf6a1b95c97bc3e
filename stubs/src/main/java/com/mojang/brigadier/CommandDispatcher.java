// Stand-in for Brigadier's CommandDispatcher: holds the command tree and runs command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true);

    public CommandNode<S> register(ArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    /** Runs a line such as "metrading inspect 1 2 3"; a leading slash is ignored. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.strip();
        if (line.startsWith("/")) line = line.substring(1);
        Parsed<S> parsed = parse(root, new StringReader(line), source, new HashMap<>());
        return parsed.command().run(new CommandContext<>(source, parsed.arguments()));
    }

    private record Parsed<S>(Command<S> command, Map<String, Object> arguments) {}

    /**
     * Tries each usable child in order and backtracks on failure, so sibling arguments of
     * different types (a bool or an int at the same place) both work. The error that got
     * furthest into the line is the one reported.
     */
    private Parsed<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node != root && node.getCommand() != null) return new Parsed<>(node.getCommand(), arguments);
            throw reader.error("Unknown or incomplete command", reader.getCursor());
        }
        if (node != root) {
            if (reader.peek() != ' ') throw reader.error("Expected whitespace", reader.getCursor());
            reader.skip();
        }
        CommandSyntaxException best = null;
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            try {
                Object value = child.parse(reader);
                Map<String, Object> next = new HashMap<>(arguments);
                if (!child.isLiteral()) next.put(child.getName(), value);
                return parse(child, reader, source, next);
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) best = e;
            }
            reader.setCursor(start);
        }
        throw best != null ? best : reader.error("Unknown or incomplete command", start);
    }
}
