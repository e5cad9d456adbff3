// Stand-in for Brigadier's CommandDispatcher: a name and one argument.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandDispatcher<S> {
    private final Map<String, ArgumentBuilder<S>> commands = new ConcurrentHashMap<>();

    public void register(ArgumentBuilder<S> command) {
        commands.put(command.getName(), command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.strip().split("\\s+");
        ArgumentBuilder<S> command = commands.get(words[0]);
        // Brigadier walks a command tree; this refuses any input other than a name and one word.
        if (command == null || words.length != 2) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(source, words[1]);
    }
}
