/*
 * Starts an ImageSite and a game with the mod under one loader, then lets tests type input and
 * read back chat, the open screen, site responses and files. start writes config/alascreen.json
 * with the site's base URL before the game launches. The seen index is shared by awaitChat, which
 * moves it past each match, and newChat, which reports what came after it. close stops the game
 * before the site.
 */
package day.alacraft.alascreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.Gson;

import day.alacraft.stubs.Game;
import day.alacraft.stubs.site.ImageSite;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.client.gui.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The game stand-in with the mod under one loader, pointed at a running image-site replacement. */
final class GameHarness implements AutoCloseable {

    final Path dir;
    final ImageSite site;
    final Game game;
    /**
     * Index of the first chat line not yet consumed by awaitChat. It only grows.
     */
    private int seen;
    /**
     * Files written by placeEarlierShots, each mapped to the text it was written with.
     */
    private final Map<Path, String> earlierShots = new HashMap<>();

    private GameHarness(Path dir, ImageSite site, Game game) {
        this.dir = dir;
        this.site = site;
        this.game = game;
    }

    /** A site with these limits, a config pointing at it (plus {@code settings}), and the game. */
    static GameHarness start(String loader, Path dir, long maxBytes, long maxPixels, Map<String, Object> settings)
            throws Exception {
        ImageSite site = ImageSite.start(0, maxBytes, maxPixels, dir.resolve("site"), Set.of());
        // Settings are copied first, so apiBaseUrl always points at this site even if settings
        // holds the same key.
        Map<String, Object> config = new HashMap<>(settings);
        config.put("apiBaseUrl", site.baseUrl());
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/alascreen.json"), new Gson().toJson(config));
        // The config is written before Game.start, so it already exists when the game begins.
        return new GameHarness(dir, site, Game.start(loader, dir, null));
    }

    void input(String... lines) {
        for (String line : lines) {
            game.input(line);
        }
    }

    private List<Component> chat() {
        return game.minecraft.gui.hud.getChat().messages();
    }

    /** The next chat line that matches, as the launcher prints it; lines before it are passed over. */
    String awaitChat(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        // Polls every 20 ms for up to 15 seconds, rescanning only the lines from seen onward.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            List<Component> chat = chat();
            for (int i = seen; i < chat.size(); i++) {
                String line = ChatComponent.describe(chat.get(i));
                // find() matches anywhere in the described line, so a fragment is enough. Callers
                // must escape regex metacharacters such as "." or "?" in literal text.
                if (pattern.matcher(line).find()) {
                    // Moving seen past the match makes later calls skip this line and every line
                    // before it, so awaits must come in chat order.
                    seen = i + 1;
                    return line;
                }
            }
        }
        // fail throws, so its generic return only satisfies the return type. The message lists
        // every chat line to help diagnose the failure.
        return fail("No chat line like " + regex + " in " + chat().stream().map(ChatComponent::describe).toList());
    }

    /** The chat lines since the last one awaited. */
    List<String> newChat() {
        List<Component> chat = chat();
        // Does not move seen, so the same lines come back again until the next awaitChat.
        return chat.subList(seen, chat.size()).stream().map(ChatComponent::describe).toList();
    }

    /**
     * Returns whatever screen is open, including one that was already open before the call.
     */
    Screen awaitScreen() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Screen screen = game.minecraft.gui.screen();
            if (screen != null) {
                return screen;
            }
        }
        return fail("No screen opened");
    }

    /** Files named as shots of the next ten seconds, each with its own text, standing for earlier shots. */
    void placeEarlierShots() throws IOException {
        Files.createDirectories(dir.resolve("screenshots"));
        DateTimeFormatter stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");
        LocalDateTime now = LocalDateTime.now();
        for (int second = 0; second < 10; second++) {
            // Names follow yyyy-MM-dd_HH.mm.ss for now through now plus nine seconds. A shot named
            // by that pattern within those seconds would meet an existing name. Each file's
            // content is its own name.
            String name = now.plusSeconds(second).format(stamp);
            earlierShots.put(Files.writeString(dir.resolve("screenshots").resolve(name + ".png"), name), name);
        }
    }

    /** Fails when a shot taken after {@link #placeEarlierShots} replaced one of those files. */
    void assertEarlierShotsKept() throws IOException {
        for (Map.Entry<Path, String> file : earlierShots.entrySet()) {
            // Each file must still hold exactly its own name. It is read as ISO-8859-1 so that
            // overwriting image bytes still decode without error.
            assertEquals(file.getValue(), Files.readString(file.getKey(), StandardCharsets.ISO_8859_1),
                    "a shot of the same second stays");
        }
    }

    static HttpResponse<byte[]> get(String url) throws Exception {
        // HttpClient is AutoCloseable, so each call uses a fresh client and closes it once the
        // body is read into memory.
        try (HttpClient client = HttpClient.newHttpClient()) {
            return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
        }
    }

    @Override
    public void close() throws Exception {
        game.stop();
        site.stop();
    }
}
