// Stand-in for Forge's end-of-loading event, posted on each mod's bus group.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class FMLLoadCompleteEvent {

    public static EventBus<FMLLoadCompleteEvent> getBus(BusGroup group) {
        return group.bus(FMLLoadCompleteEvent.class);
    }
}
