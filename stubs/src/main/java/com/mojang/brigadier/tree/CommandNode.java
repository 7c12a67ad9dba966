// Stand-in for brigadier's CommandNode: one node of the command tree (a literal when it has no argument type).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.ArrayList;
import java.util.List;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }

    public String getName() { return name; }
    public ArgumentType<?> getType() { return type; }
    public Command<S> getCommand() { return command; }
    public List<CommandNode<S>> getChildren() { return children; }
    public CommandNode<S> getChild(String name) {
        for (CommandNode<S> child : children) if (child.name.equals(name)) return child;
        return null;
    }
    /**
     * Appends duplicates; Brigadier merges a same-named child's command and children into the
     * existing node.
     */
    public void addChild(CommandNode<S> child) { children.add(child); }
}
