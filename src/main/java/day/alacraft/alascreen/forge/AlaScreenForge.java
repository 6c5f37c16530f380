/*
 * Bootstraps the Forge client mod. The constructor loads the config, builds the API client and the
 * upload service (which keeps a history file), hands them to a controller, and then subscribes
 * static handlers to Forge event buses. All state lives in static fields so those handlers can
 * reach it, which means they rely on the constructor having run first. Each client tick drains key
 * presses into the controller, the service warms up once loading completes, and the API client is
 * closed when the game shuts down.
 */
package day.alacraft.alascreen.forge;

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
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

/** Ala Screen entry point on Forge: wires config, upload service, key, commands and events. */
@Mod("alascreen")
public class AlaScreenForge {

    /**
     * These are assigned only in the constructor, so the handlers and config() see null if they
     * are reached before construction.
     */
    private static Config config;
    private static ShareController controller;
    private static AlaScreenApi api;
    private static UploadService service;

    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("alascreen", "main"));
    /**
     * The share key starts bound to key code 64 under the mod's own category.
     */
    private static final KeyMapping SHARE_KEY = new KeyMapping("key.alascreen.capture", 64, CATEGORY);

    public AlaScreenForge(FMLJavaModLoadingContext context) {
        Path configFile = FMLPaths.CONFIGDIR.get().resolve("alascreen.json");
        Path screenshots = FMLPaths.GAMEDIR.get().resolve("screenshots");
        Path dataDirectory = FMLPaths.CONFIGDIR.get().resolve("alascreen");

        // The config has to load first, because the API builder and the service both read its base
        // URL and token.
        config = Config.load(configFile);
        api = buildApi(config, minecraftVersion());
        // Upload history is kept in config/alascreen/history.json, and the version string from
        // minecraftVersion() matches the one given to the API user agent.
        service = new UploadService(config, api, new UploadHistory(dataDirectory.resolve("history.json")),
                minecraftVersion(), "forge");
        controller = new ShareController(config, service, configFile, screenshots);

        RegisterKeyMappingsEvent.BUS.addListener(AlaScreenForge::registerKeys);
        RegisterClientCommandsEvent.BUS.addListener(AlaScreenForge::registerCommands);
        TickEvent.ClientTickEvent.Post.BUS.addListener(AlaScreenForge::onClientTick);
        // This listener is attached to the mod bus group from the loading context, while the
        // others go on global buses.
        FMLLoadCompleteEvent.getBus(context.getModBusGroup()).addListener(AlaScreenForge::onLoadComplete);
        GameShuttingDownEvent.BUS.addListener(AlaScreenForge::onGameShuttingDown);

        AlaScreen.LOGGER.info("{} {} ready - press the Ala Screen key to share a screenshot with {}",
                "Ala Screen", BuildInfo.version(), config.effectiveApiBaseUrl());
        AlaScreen.LOGGER.info("Config: {}", configFile);
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(SHARE_KEY);
        // The controller receives the same mapping instance that was registered, so its bindings
        // stay in step.
        controller.useShareKey(SHARE_KEY);
    }

    private static void registerCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(CommandTree.build(controller));
    }

    private static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        while (SHARE_KEY.consumeClick()) controller.onShareKey(Minecraft.getInstance());
        controller.clientTick(Minecraft.getInstance());
    }

    private static void onLoadComplete(FMLLoadCompleteEvent event) {
        service.warmUp();
    }

    private static void onGameShuttingDown(GameShuttingDownEvent event) {
        // This is the only place the API client is released.
        api.close();
    }

    private static AlaScreenApi buildApi(Config config, String minecraftVersion) {
        return AlaScreenApi.builder(config.effectiveApiBaseUrl())
                .userAgent(AlaScreenApi.userAgent(BuildInfo.version(), minecraftVersion, "forge"))
                .source(BuildInfo.sourceTag())
                .apiToken(config.apiToken)
                .build();
    }

    private static String minecraftVersion() {
        return SharedConstants.getCurrentVersion().name();
    }

    /** The config loaded at startup. */
    public static Config config() {
        return config;
    }
}
