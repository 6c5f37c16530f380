// Stand-in for Fabric's client entry point, named in fabric.mod.json.
package net.fabricmc.api;

public interface ClientModInitializer {

    void onInitializeClient();
}
