// Stand-in for the Fabric loader: the game's folders and the loaded mods' versions.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;

public final class FabricLoader {

    public record Version(String getFriendlyString) {
    }

    public record ModMetadata(Version getVersion) {
    }

    public record ModContainer(ModMetadata getMetadata) {
    }

    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Minecraft.getInstance().gameDirectory.toPath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public Optional<ModContainer> getModContainer(String id) {
        // Only "minecraft" is known here, while Fabric returns a container for every loaded mod,
        // this one included.
        return "minecraft".equals(id)
                ? Optional.of(new ModContainer(new ModMetadata(new Version(SharedConstants.getCurrentVersion().name()))))
                : Optional.empty();
    }
}
