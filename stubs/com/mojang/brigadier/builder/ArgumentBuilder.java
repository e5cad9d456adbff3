// Stand-in for Brigadier's argument builders: a literal, or an integer argument, and what follows it or runs.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.function.ToIntFunction;

public class ArgumentBuilder<S> {
    private final String name;
    private final IntegerArgumentType type;
    private ArgumentBuilder<S> argument;
    private ToIntFunction<CommandContext<S>> command;

    public ArgumentBuilder(String name, IntegerArgumentType type) {
        this.name = name;
        this.type = type;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> argument) {
        this.argument = argument;
        return this;
    }

    public ArgumentBuilder<S> executes(ToIntFunction<CommandContext<S>> command) {
        this.command = command;
        return this;
    }

    public String getName() {
        return name;
    }

    /** Parses the word as the argument that follows this literal and runs its command. */
    public int run(S source, String word) throws CommandSyntaxException {
        return argument.command.applyAsInt(new CommandContext<>(source, Map.of(argument.name, argument.type.parse(word))));
    }
}
