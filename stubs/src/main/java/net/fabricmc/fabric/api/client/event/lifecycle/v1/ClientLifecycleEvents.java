// Stand-in for Fabric's client start and stop events.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {

    public interface ClientStarted {
        void onClientStarted(Minecraft client);
    }

    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }

    /**
     * No invoker here, unlike Fabric's EventFactory events.
     */
    public static final Event<ClientStarted> CLIENT_STARTED = new Event<>();
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>();

    private ClientLifecycleEvents() {
    }
}
