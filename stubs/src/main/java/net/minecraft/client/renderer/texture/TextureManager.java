// Stand-in for the game's texture registry: a texture replaced or released is closed.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {

    private final Map<Identifier, DynamicTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public void release(Identifier id) {
        DynamicTexture old = textures.remove(id);
        if (old != null) {
            old.close();
        }
    }

    /**
     * An id that was never registered gives null here, while the game's manager loads the texture
     * from resources instead.
     */
    public DynamicTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
