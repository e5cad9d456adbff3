// Stand-in for Brigadier's IntegerArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType {
    private final int minimum;

    private IntegerArgumentType(int minimum) {
        this.minimum = minimum;
    }

    public static IntegerArgumentType integer(int min) {
        return new IntegerArgumentType(min);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    public Integer parse(String word) throws CommandSyntaxException {
        // At most nine digits here; Brigadier also accepts a ten-digit value that fits an int.
        if (!word.matches("-?\\d{1,9}")) {
            throw new CommandSyntaxException("Invalid integer '" + word + "'");
        }
        if (Integer.parseInt(word) < minimum) {
            throw new CommandSyntaxException("Integer must not be less than " + minimum + ", found " + word);
        }
        return Integer.parseInt(word);
    }
}
