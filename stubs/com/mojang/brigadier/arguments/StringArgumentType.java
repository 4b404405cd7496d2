// Stand-in for Brigadier's StringArgumentType: a single-word string argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    public static StringArgumentType word() { return new StringArgumentType(); }

    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    /**
     * Other characters give null here, whereas Brigadier's parse reads only the leading run of
     * allowed characters from a StringReader.
     */
    @Override
    public String parse(String word) { return word.matches("[0-9A-Za-z_.+-]+") ? word : null; }
}
