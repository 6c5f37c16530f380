package day.alacraft.alascreen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import day.alacraft.stubs.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Each loader starts the mod through its own entry point, as the launcher command in the README does. */
class StartTest {

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "forge", "neoforge"})
    void theLoaderStartsTheModWithItsKeyAndCommands(String loader, @TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The ready line the test expects names this URL without its trailing slash.
        Files.writeString(dir.resolve("config/alascreen.json"), "{\"apiBaseUrl\": \"http://localhost:9/\"}");
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Launcher.class.getName(),
                "--loader", loader, "--gameDir", dir.toString())
                .redirectErrorStream(true).start();
        // A chat command, key code 64, ten ticks of waiting (half a second at 20 ticks a second),
        // then quit.
        game.getOutputStream().write("/alascreen help\nkey 64\nwait 10\nquit\n".getBytes(StandardCharsets.UTF_8));
        game.getOutputStream().close();
        // Reading to the end before waitFor keeps the child from blocking on a full pipe.
        String out = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(game.waitFor(60, TimeUnit.SECONDS));

        assertTrue(out.contains("ready - press the Ala Screen key to share a screenshot with http://localhost:9\n"), out);
        assertTrue(out.contains("[CHAT] /alascreen list  your ten latest uploads"), out);
        assertTrue(out.contains("[CHAT] [Ala Screen] Taking a screenshot..."), out);
    }
}
