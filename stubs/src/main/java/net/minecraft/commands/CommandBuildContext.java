// Stand-in for what command registration gets beside the dispatcher.
package net.minecraft.commands;

public class CommandBuildContext {
}
