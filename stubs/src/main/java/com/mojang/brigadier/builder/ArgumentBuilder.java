// Stand-in for Brigadier's ArgumentBuilder and its literal and required-argument builders: builds one node of a command tree.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * One class builds both literals and arguments, so suggests can also be called on a literal, which
 * Brigadier's separate LiteralArgumentBuilder does not offer.
 */
public final class ArgumentBuilder<S> {
    private final String name;
    private final @Nullable ArgumentType<?> type;
    private final List<CommandNode<S>> arguments = new ArrayList<>();
    private @Nullable Command<S> command;
    private Predicate<S> requirement = source -> true;

    private ArgumentBuilder(String name, @Nullable ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public static <S> ArgumentBuilder<S> literal(String name) {
        return new ArgumentBuilder<>(name, null);
    }

    public static <S> ArgumentBuilder<S> argument(String name, ArgumentType<?> type) {
        return new ArgumentBuilder<>(name, type);
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> argument) {
        arguments.add(argument.build());
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    /** Nothing here asks for completions, so the provider is not kept. */
    public ArgumentBuilder<S> suggests(SuggestionProvider<S> provider) {
        return this;
    }

    public CommandNode<S> build() {
        CommandNode<S> node = new CommandNode<>(name, type, command, requirement);
        arguments.forEach(node::addChild);
        return node;
    }
}
