/*
 * Sets up screenshot sharing when the Fabric client initializes. It loads the config from the
 * loader's config directory, builds the API client and upload service tagged with the detected
 * Minecraft version, and passes both to a share controller. Key clicks are drained into the
 * controller on every client tick, and client commands are built from the same controller. Uploads
 * are warmed up once the client starts, and the API client is closed when it stops. The static
 * config and controller fields stay null until onInitializeClient runs.
 */
package day.alacraft.alascreen.fabric;

import day.alacraft.alascreen.AlaScreen;
import day.alacraft.alascreen.BuildInfo;
import day.alacraft.alascreen.Config;
import day.alacraft.alascreen.UploadService;
import day.alacraft.alascreen.api.AlaScreenApi;
import day.alacraft.alascreen.history.UploadHistory;
import day.alacraft.alascreen.mc.CommandTree;
import day.alacraft.alascreen.mc.ShareController;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/**
 * Fabric entry point: wires together the shared {@link ShareController},
 * {@link UploadService}, and {@link AlaScreenApi} from the common module, and
 * registers the Fabric-specific pieces (key mapping, client tick, client
 * commands, lifecycle).
 */
public class AlaScreenFabric implements ClientModInitializer {

    /**
     * Assigned only in onInitializeClient, so config() returns null if called earlier.
     */
    private static Config config;
    /**
     * Kept static so the command-registration callback, which fires later, can pass it to
     * CommandTree.build.
     */
    private static ShareController controller;

    @Override
    public void onInitializeClient() {
        FabricLoader loader = FabricLoader.getInstance();
        Path configFile = loader.getConfigDir().resolve("alascreen.json");
        Path dataDir = loader.getConfigDir().resolve("alascreen");
        Path gameDir = loader.getGameDir();

        // Loaded first because buildApi and UploadService both read the base URL and token from
        // it.
        config = Config.load(configFile);
        String minecraftVersion = minecraftVersion(loader);
        AlaScreenApi api = buildApi(config, minecraftVersion);
        UploadService uploadService = new UploadService(config, api, new UploadHistory(dataDir.resolve("history.json")),
                minecraftVersion, "fabric");
        // Screenshots are taken from the game directory's "screenshots" folder, and the config
        // file path is passed along with the loaded config.
        controller = new ShareController(config, uploadService, configFile, gameDir.resolve("screenshots"));

        KeyMapping key = registerKey();
        controller.useShareKey(key);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Looping drains every click queued since the last tick, so each press triggers its
            // own share.
            while (key.consumeClick()) {
                controller.onShareKey(client);
            }
            // Runs on every tick, whether or not a key was pressed.
            controller.clientTick(client);
        });

        // Called after the controller exists, since the callback reads the static controller
        // field.
        registerCommands();

        ClientLifecycleEvents.CLIENT_STARTED.register(client -> uploadService.warmUp());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> api.close());

        AlaScreen.LOGGER.info("{} {} ready - press the Ala Screen key to share a screenshot with {}",
                "Ala Screen", BuildInfo.version(), config.effectiveApiBaseUrl());
        AlaScreen.LOGGER.info("Config: {}", configFile);
    }

    private static KeyMapping registerKey() {
        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("alascreen", "main"));
        return KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.alascreen.capture", 64, category));
    }

    private static void registerCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) ->
                dispatcher.register(CommandTree.build(controller)));
    }

    private static AlaScreenApi buildApi(Config config, String minecraftVersion) {
        return AlaScreenApi.builder(config.effectiveApiBaseUrl())
                .userAgent(AlaScreenApi.userAgent(BuildInfo.version(), minecraftVersion, "fabric"))
                .source(BuildInfo.sourceTag())
                .apiToken(config.apiToken)
                .build();
    }

    private static String minecraftVersion(FabricLoader loader) {
        // Returns "unknown" when the loader has no "minecraft" container, and that value then goes
        // into the user agent and upload metadata.
        return loader.getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    /** The loaded config. */
    public static Config config() {
        return config;
    }
}
