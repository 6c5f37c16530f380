// Stand-in for NeoForge's client started event.
package net.neoforged.neoforge.client.event.lifecycle;

import net.neoforged.bus.api.Event;

public class ClientStartedEvent extends Event {
}
