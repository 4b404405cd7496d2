// Stand-in for Brigadier's CommandDispatcher: registers command trees and runs a typed line down them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Appends the builder, so a second registration of the same literal is shadowed by the first
     * during matching, where Brigadier merges it into the existing node.
     */
    public void register(LiteralArgumentBuilder<S> command) { roots.add(command); }

    /**
     * Walks the words of the line down the registered nodes: a literal matches its own word, an argument
     * node takes a word its type accepts; nodes whose requirement refuses the source are not seen.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Brigadier's dispatcher does not strip a leading slash; Minecraft's command handling does
        // that before dispatch.
        String line = input.startsWith("/") ? input.substring(1) : input;
        List<ArgumentBuilder<S, ?>> candidates = roots;
        ArgumentBuilder<S, ?> node = null;
        Map<String, Object> args = new HashMap<>();
        for (String word : line.trim().split(" +")) {
            ArgumentBuilder<S, ?> match = null;
            for (ArgumentBuilder<S, ?> c : candidates) {
                if (!c.getRequirement().test(source)) continue;
                if (c instanceof LiteralArgumentBuilder<?> lit && lit.getLiteral().equals(word)) {
                    match = c;
                    break;
                }
            }
            // The first argument node whose type accepts the word wins, with no backtracking,
            // whereas Brigadier tries each relevant child and keeps the best parse.
            for (int i = 0; match == null && i < candidates.size(); i++) {
                if (candidates.get(i) instanceof RequiredArgumentBuilder<?, ?> arg && candidates.get(i).getRequirement().test(source)) {
                    Object value = arg.getType().parse(word);
                    if (value != null) {
                        args.put(arg.getName(), value);
                        match = candidates.get(i);
                    }
                }
            }
            // A node hidden by its requirement fails the same way, so an OP2-only word such as
            // reset reads as unknown to a non-operator. This wording is Minecraft's chat message;
            // Brigadier throws its own built-in exceptions.
            if (match == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + line);
            node = match;
            candidates = match.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + line);
        }
        return node.getCommand().run(new CommandContext<>(source, args));
    }
}
