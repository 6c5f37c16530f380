// Stand-in for Brigadier: walks the tree along the command line, literals before arguments.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public final class Parser {

    private Parser() {
    }

    /** The command at the end of the path that reads the whole line, with its arguments into {@code arguments}. */
    public static <S> Command<S> parse(CommandNode<S> node, StringReader reader, Map<String, Object> arguments) {
        if (!reader.canRead()) {
            return node.command;
        }
        if (node.type != null || node.name != null) {
            if (reader.peek() != ' ') {
                return null;
            }
            reader.skip();
        }
        int start = reader.getCursor();
        // Brigadier tries a matching literal child alone, and tries argument children only when no
        // literal matches; here the arguments are still tried after a matched literal's path
        // fails.
        for (boolean literals : new boolean[] {true, false}) {
            for (CommandNode<S> child : node.children) {
                if ((child.type == null) != literals) {
                    continue;
                }
                reader.setCursor(start);
                Map<String, Object> found = new HashMap<>(arguments);
                try {
                    if (literals) {
                        if (!reader.readUnquotedString().equals(child.name)) {
                            continue;
                        }
                    } else {
                        found.put(child.name, child.type.parse(reader));
                    }
                } catch (CommandSyntaxException e) {
                    continue;
                }
                Command<S> command = parse(child, reader, found);
                if (command != null) {
                    arguments.putAll(found);
                    return command;
                }
            }
        }
        return null;
    }
}
