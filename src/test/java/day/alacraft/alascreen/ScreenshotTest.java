/*
 * Covers the game's own screenshot under NeoForge with confirmBeforeUpload false. The
 * saved-screenshot line must gain a Share button that runs /alascreen upload with the quoted file
 * name, and a toast must appear. While that toast is up, key 64 must upload that same file. After
 * a screen has been opened and closed, the same key must take a new screenshot instead.
 */
package day.alacraft.alascreen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game's own screenshot key under NeoForge, with the confirm screen turned off. */
class ScreenshotTest {

    @Test
    void theGameScreenshotGetsAShareButtonAndAToastThatTheKeyShares(@TempDir Path dir) throws Exception {
        try (GameHarness harness = GameHarness.start("neoforge", dir, 0, 0, Map.of("confirmBeforeUpload", false))) {
            // Samples the toast's corner before any toast exists, for later comparison.
            int before = toastPixel(harness);
            harness.input("screenshot");
            String saved = harness.awaitChat("Saved screenshot as \\S+\\.png \\[Share\\]");
            String name = saved.replaceAll("Saved screenshot as (\\S+\\.png) .*", "$1");
            // The name is quoted so the string argument of the upload command accepts it whole.
            assertTrue(saved.endsWith("[Share] -> run_command /alascreen upload \"" + name + "\""), saved);
            awaitToast(harness, before);

            harness.input("key 64");
            assertTrue(harness.awaitChat("Taking a screenshot|Uploading").contains("Uploading " + name));
            String url = harness.awaitChat("Shared: ").replaceAll(".*Shared: (\\S+).*", "$1");
            // The uploaded bytes must match the saved file exactly.
            assertArrayEquals(Files.readAllBytes(dir.resolve("screenshots").resolve(name)), GameHarness.get(url).body());

            harness.input("screenshot");
            harness.awaitChat("Saved screenshot as");
            awaitToast(harness, before);
            // The final assertion expects that opening and closing a plain screen, with a few
            // ticks after each, ends the offer for the previous shot.
            harness.game.minecraft.execute(() -> harness.game.minecraft.gui.setScreen(new Screen(Component.literal("Menu")) { }));
            harness.game.waitTicks(3);
            harness.game.minecraft.execute(() -> harness.game.minecraft.gui.setScreen(null));
            harness.game.waitTicks(3);
            harness.input("key 64");
            assertTrue(harness.awaitChat("Taking a screenshot|Uploading").contains("Taking a screenshot"));
        }
    }

    /** A pixel where the toast's card lies, at the top right of the 1280x720 window. */
    private static int toastPixel(GameHarness harness) throws Exception {
        Path frame = harness.dir.resolve("frame.png");
        harness.input("frame " + frame);
        // Each call overwrites frame.png and reads one pixel, (1250, 10), near the window's top
        // right.
        return ImageIO.read(frame.toFile()).getRGB(1250, 10);
    }

    private static void awaitToast(GameHarness harness, int without) throws Exception {
        // Polls every 20 ms for up to 10 seconds until the pixel differs from the toast-free
        // sample.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (toastPixel(harness) != without) {
                return;
            }
        }
        fail("No toast");
    }
}
