// Stand-in for the source of Forge and NeoForge client commands.
package net.minecraft.commands;

public class CommandSourceStack {
}
