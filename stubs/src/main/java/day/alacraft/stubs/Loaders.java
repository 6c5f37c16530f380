// Stand-in for the three mod loaders: each finds the mod through its own metadata, constructs it
// the way that loader does, and fires its registration, tick, start and stop events.
package day.alacraft.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.locale.Language;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.lifecycle.ClientStartedEvent;
import net.neoforged.neoforge.common.NeoForge;

/** One loader with its mod loaded. */
public interface Loaders {

    void started(Minecraft minecraft);

    void tick(Minecraft minecraft);

    void stopping(Minecraft minecraft);

    /** Runs a client command typed without its slash. */
    void command(String line) throws CommandSyntaxException;

    ClassLoader CLASSES = Loaders.class.getClassLoader();

    static Loaders load(String name) throws Exception {
        return switch (name) {
            case "fabric" -> fabric();
            case "forge" -> forge();
            case "neoforge" -> neoforge();
            default -> throw new IllegalArgumentException("Unknown loader " + name + " (fabric, forge or neoforge)");
        };
    }

    private static Loaders fabric() throws Exception {
        JsonObject metadata;
        try (InputStream in = CLASSES.getResourceAsStream("fabric.mod.json")) {
            metadata = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Language.load(metadata.get("id").getAsString());
        // Each mixins entry is read as a string; Fabric also allows an object with config and
        // environment keys, which throws here.
        metadata.getAsJsonArray("mixins").forEach(config -> MixinRuntime.addConfig(config.getAsString()));
        // Each client entrypoint is taken as a plain class name and built with its no-argument
        // constructor; Fabric also accepts object entries with an adapter, and Class::member
        // references, which both fail here.
        for (var entry : metadata.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entry.getAsString(), true, CLASSES)
                    .getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.listeners().forEach(l -> l.register(dispatcher, new CommandBuildContext()));
        return new Loaders() {
            public void started(Minecraft mc) {
                ClientLifecycleEvents.CLIENT_STARTED.listeners().forEach(l -> l.onClientStarted(mc));
            }

            public void tick(Minecraft mc) {
                ClientTickEvents.END_CLIENT_TICK.listeners().forEach(l -> l.onEndTick(mc));
            }

            public void stopping(Minecraft mc) {
                ClientLifecycleEvents.CLIENT_STOPPING.listeners().forEach(l -> l.onClientStopping(mc));
            }

            public void command(String line) throws CommandSyntaxException {
                dispatcher.execute(line, new FabricClientCommandSource());
            }
        };
    }

    private static Loaders forge() throws Exception {
        Class<?> mod = modClass("META-INF/mods.toml", (id, type) -> type.isAnnotationPresent(net.minecraftforge.fml.common.Mod.class)
                && type.getAnnotation(net.minecraftforge.fml.common.Mod.class).value().equals(id));
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
        mod.getDeclaredConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent());
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        net.minecraftforge.client.event.RegisterClientCommandsEvent.BUS.post(
                new net.minecraftforge.client.event.RegisterClientCommandsEvent(dispatcher));
        return new Loaders() {
            public void started(Minecraft mc) {
                FMLLoadCompleteEvent.getBus(context.getModBusGroup()).post(new FMLLoadCompleteEvent());
            }

            public void tick(Minecraft mc) {
                // Only the Post phase is posted; Forge posts a Pre event before each client tick
                // as well.
                TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
            }

            public void stopping(Minecraft mc) {
                GameShuttingDownEvent.BUS.post(new GameShuttingDownEvent());
            }

            public void command(String line) throws CommandSyntaxException {
                dispatcher.execute(line, new CommandSourceStack());
            }
        };
    }

    private static Loaders neoforge() throws Exception {
        Class<?> mod = modClass("META-INF/neoforge.mods.toml", (id, type) -> {
            net.neoforged.fml.common.Mod annotation = type.getAnnotation(net.neoforged.fml.common.Mod.class);
            return annotation != null && annotation.value().equals(id) && Arrays.asList(annotation.dist()).contains(Dist.CLIENT);
        });
        IEventBus modBus = BusBuilder.builder().build();
        Constructor<?> constructor = mod.getDeclaredConstructors()[0];
        // Every constructor parameter is given the mod bus; NeoForge also injects ModContainer and
        // Dist parameters, which fail here with an argument type mismatch.
        constructor.newInstance(Arrays.stream(constructor.getParameterTypes()).map(t -> modBus).toArray());
        modBus.post(new net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent());
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RegisterClientCommandsEvent(dispatcher));
        return new Loaders() {
            public void started(Minecraft mc) {
                NeoForge.EVENT_BUS.post(new ClientStartedEvent());
            }

            public void tick(Minecraft mc) {
                // Only ClientTickEvent.Post is posted; NeoForge posts ClientTickEvent.Pre each
                // tick as well.
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            }

            public void stopping(Minecraft mc) {
                NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.GameShuttingDownEvent());
            }

            public void command(String line) throws CommandSyntaxException {
                dispatcher.execute(line, new CommandSourceStack());
            }
        };
    }

    /**
     * Reads the mod id and mixin configs from a mods.toml, then finds the mod's class among the
     * classes beside that file, as the Forge family's loaders scan a mod's jar.
     */
    private static Class<?> modClass(String toml, BiPredicate<String, Class<?>> isMod) throws Exception {
        URL url = CLASSES.getResource(toml);
        if (url == null) {
            throw new IllegalStateException("No " + toml + " on the classpath");
        }
        String text;
        try (InputStream in = url.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String id = first(text, "modId");
        Language.load(id);
        Matcher configs = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(text);
        while (configs.find()) {
            MixinRuntime.addConfig(configs.group(1));
        }
        Path root = "jar".equals(url.getProtocol())
                ? FileSystems.newFileSystem(url.toURI(), Map.of()).getPath("/")
                : Path.of(url.toURI()).getParent().getParent();
        List<String> names;
        try (Stream<Path> files = Files.walk(root)) {
            names = files.map(p -> root.relativize(p).toString().replace('\\', '/'))
                    .filter(n -> n.endsWith(".class") && !n.endsWith("module-info.class")).toList();
        }
        for (String name : names) {
            Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, CLASSES);
            if (isMod.test(id, type)) {
                return type;
            }
        }
        throw new IllegalStateException("No @Mod(\"" + id + "\") class beside " + url);
    }

    private static String first(String toml, String key) throws IOException {
        Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]+)\"").matcher(toml);
        if (!matcher.find()) {
            throw new IOException("No " + key + " in the mods.toml");
        }
        return matcher.group(1);
    }
}
