// Stand-in for Brigadier: the registered command trees; parses a line and runs its command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.Parser;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {

    private final CommandNode<S> root = new CommandNode<>(null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        // Brigadier merges a root child of the same name; this stub adds a second one, tried after
        // the first.
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = Parser.parse(root, new StringReader(input), arguments);
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(source, arguments));
    }
}
