// Stand-in for Brigadier: builds a node with its children and command.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {

    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> child) {
        // Brigadier builds the child right here; this stub keeps the builder and builds it later,
        // in build().
        children.add(child);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    protected abstract CommandNode<S> node(Command<S> command);

    public CommandNode<S> build() {
        CommandNode<S> node = node(command);
        children.forEach(child -> node.addChild(child.build()));
        return node;
    }
}
