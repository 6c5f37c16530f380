/*
 * Wires the mod into a NeoForge client. The constructor loads the config, builds the API client,
 * upload service and share controller into static fields, then attaches the listeners. The static
 * handlers read those fields, so they rely on the constructor having run. Each client tick drains
 * queued share-key presses into the controller before its per-tick work; client startup warms up
 * the service and game shutdown closes the API client.
 */
package day.alacraft.alascreen.neoforge;

import day.alacraft.alascreen.AlaScreen;
import day.alacraft.alascreen.BuildInfo;
import day.alacraft.alascreen.Config;
import day.alacraft.alascreen.UploadService;
import day.alacraft.alascreen.api.AlaScreenApi;
import day.alacraft.alascreen.history.UploadHistory;
import day.alacraft.alascreen.mc.CommandTree;
import day.alacraft.alascreen.mc.ShareController;

import java.nio.file.Path;

import net.minecraft.SharedConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.lifecycle.ClientStartedEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

/**
 * Ala Screen, NeoForge entry point.
 *
 * <p>The share key is registered on the mod bus ({@link RegisterKeyMappingsEvent});
 * client commands, ticks, startup and shutdown are handled on the game bus.
 */
@Mod(value = "alascreen", dist = Dist.CLIENT)
public class AlaScreenNeoForge {

    /**
     * Assigned once in the constructor and shared by the static event handlers.
     */
    private static Config config;
    private static ShareController controller;
    private static AlaScreenApi api;
    private static UploadService service;

    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("alascreen", "main"));

    private static final KeyMapping SHARE_KEY = new KeyMapping(
            "key.alascreen.capture",
            64,
            CATEGORY);

    public AlaScreenNeoForge(IEventBus modBus) {
        // The config file and the data directory both sit under the config directory; screenshots
        // go to the game directory.
        Path configFile = FMLPaths.CONFIGDIR.get().resolve("alascreen.json");
        Path screenshots = FMLPaths.GAMEDIR.get().resolve("screenshots");
        Path dataDirectory = FMLPaths.CONFIGDIR.get().resolve("alascreen");

        config = Config.load(configFile);
        // The API client is built first because the upload service takes it.
        api = buildApi(config, minecraftVersion());

        service = new UploadService(config, api,
                new UploadHistory(dataDirectory.resolve("history.json")),
                minecraftVersion(), "neoforge");
        controller = new ShareController(config, service, configFile, screenshots);

        // Keys are registered on the mod bus, the other handlers on the game bus.
        modBus.addListener(AlaScreenNeoForge::registerKeys);
        // Registering the class rather than an instance subscribes its static @SubscribeEvent
        // methods.
        NeoForge.EVENT_BUS.register(AlaScreenNeoForge.class);

        AlaScreen.LOGGER.info("{} {} ready - press the Ala Screen key to share a screenshot with {}",
                "Ala Screen", BuildInfo.version(), config.effectiveApiBaseUrl());
        AlaScreen.LOGGER.info("Config: {}", configFile);
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        event.registerCategory(CATEGORY);
        event.register(SHARE_KEY);
        // Passes the registered mapping to the controller.
        controller.useShareKey(SHARE_KEY);
    }

    @SubscribeEvent
    public static void registerCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(CommandTree.build(controller));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The loop handles every click queued since the last tick, so each press calls onShareKey
        // once.
        while (SHARE_KEY.consumeClick()) {
            controller.onShareKey(Minecraft.getInstance());
        }
        // Runs on every tick, whether or not the key was pressed.
        controller.clientTick(Minecraft.getInstance());
    }

    @SubscribeEvent
    public static void onClientStarted(ClientStartedEvent event) {
        service.warmUp();
    }

    @SubscribeEvent
    public static void onGameShuttingDown(GameShuttingDownEvent event) {
        // Releases the API client when the game shuts down.
        api.close();
    }

    private static AlaScreenApi buildApi(Config config, String minecraftVersion) {
        // The base URL comes from the config's effective value, and the config's API token is
        // attached to the client.
        return AlaScreenApi.builder(config.effectiveApiBaseUrl())
                .userAgent(AlaScreenApi.userAgent(BuildInfo.version(), minecraftVersion, "neoforge"))
                .source(BuildInfo.sourceTag())
                .apiToken(config.apiToken)
                .build();
    }

    private static String minecraftVersion() {
        return SharedConstants.getCurrentVersion().name();
    }

    /**
     * Gives other code the loaded config; it is null until the constructor has run.
     */
    public static Config config() {
        return config;
    }
}
