// Stand-in for Brigadier's CommandNode: one literal or argument in a command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public class CommandNode<S> {
    private final String name;
    private final @Nullable ArgumentType<?> type;
    private final Predicate<S> requirement;
    private @Nullable Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    /** A null type makes a literal node, matched by its name. */
    public CommandNode(String name, @Nullable ArgumentType<?> type, @Nullable Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() {
        return name;
    }

    public boolean isLiteral() {
        return type == null;
    }

    public @Nullable Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public @Nullable CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** A child with a name already present is merged into it, as registering a tree twice does. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        for (CommandNode<S> grandChild : node.getChildren()) existing.addChild(grandChild);
    }

    /** Consumes this node's text; returns the parsed value, or null for a literal. */
    public @Nullable Object parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (type != null) return type.parse(reader);
        if (!reader.readToken().equals(name)) throw reader.error("Unknown or incomplete command", start);
        return null;
    }
}
