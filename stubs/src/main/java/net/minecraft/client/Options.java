// Stand-in for the game's options: the language and the registered key mappings.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Options {

    public String languageCode = "en_us";
    public final List<KeyMapping> keyMappings = new CopyOnWriteArrayList<>();
}
