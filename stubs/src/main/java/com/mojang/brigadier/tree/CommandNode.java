// Stand-in for Brigadier: one node of the command tree, a literal or an argument.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.ArrayList;
import java.util.List;

public class CommandNode<S> {

    final String name;
    /** Null for a literal. */
    final ArgumentType<?> type;
    final Command<S> command;
    final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }

    public void addChild(CommandNode<S> child) {
        children.add(child);
    }
}
