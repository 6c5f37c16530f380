// Stand-in for Forge's key mapping registration: adds mappings to the game's options.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class RegisterKeyMappingsEvent {

    public static final EventBus<RegisterKeyMappingsEvent> BUS = new EventBus<>();

    public void register(KeyMapping mapping) {
        Minecraft.getInstance().options.keyMappings.add(mapping);
    }
}
