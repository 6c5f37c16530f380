// Stand-in for the source of Fabric client commands.
package net.fabricmc.fabric.api.client.command.v2;

public class FabricClientCommandSource {
}
