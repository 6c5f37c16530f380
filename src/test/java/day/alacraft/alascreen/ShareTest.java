/*
 * Runs the share key and the confirm screen against a site capped at 100,000 bytes and 600,000
 * pixels, with one harness shared across ordered tests. Test 1 uploads a fitted shot. Later tests
 * check the busy message, save only, cancel, refusal before sending, and turning the confirm
 * screen off. Test 5 writes confirmBeforeUpload false to the config, which is why test 6 needs no
 * click. Test 6 stops the site, so it must stay last.
 */
package day.alacraft.alascreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The share key under NeoForge, against a site that takes at most 600,000 pixels and 100,000 bytes. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShareTest {

    /** Where the Upload button lies, whether Save only is offered or not. */
    private static final String UPLOAD = "click 240 336";

    Path dir;
    GameHarness harness;

    @BeforeAll
    void start(@TempDir Path dir) throws Exception {
        this.dir = dir;
        harness = GameHarness.start("neoforge", dir, 100_000, 600_000, Map.of());
    }

    @AfterAll
    void stop() throws Exception {
        harness.close();
    }

    @Test
    @Order(1)
    void keyThenUploadPutsTheFittedShotOnTheSiteAndTheLinkInChat() throws Exception {
        harness.input("key 64");
        // A 1280x720 shot has 921,600 pixels, over the 600,000 cap, so it has to be scaled. The
        // reported size is then checked against the uploaded image.
        Matcher resized = Pattern.compile("Scaled down to (\\d+)x(\\d+)").matcher(harness.awaitChat("Scaled down"));
        assertTrue(resized.find());
        harness.awaitScreen();
        harness.input(UPLOAD);
        String shared = harness.awaitChat("Shared: ");
        String url = shared.replaceAll(".*Shared: (\\S+).*", "$1");
        // The delete button only appears when the site returned a delete token.
        assertTrue(shared.contains("[Delete] -> run_command /alascreen delete "), shared);

        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(GameHarness.get(url).body()));
        assertEquals(Integer.parseInt(resized.group(1)), uploaded.getWidth());
        assertEquals(Integer.parseInt(resized.group(2)), uploaded.getHeight());
        assertTrue((long) uploaded.getWidth() * uploaded.getHeight() <= 600_000);
        harness.awaitChat("Link copied");
        // After the upload, the link must be on the game's clipboard and in history.json.
        assertEquals(url, harness.game.minecraft.keyboardHandler.getClipboard());
        assertTrue(Files.readString(dir.resolve("config/alascreen/history.json")).contains(url));
    }

    @Test
    @Order(2)
    void aSecondShareWhileOneRunsIsToldBusy() throws Exception {
        harness.input("key 64");
        harness.awaitScreen();
        // While the confirm screen holds a share, a second request is refused. Closing the screen
        // with key 256 ends that share, so later tests can start a new one.
        harness.input("/alascreen upload \"any.png\"");
        harness.awaitChat("A share is already running");
        harness.input("key 256");
        assertNull(harness.game.minecraft.gui.screen());
    }

    @Test
    @Order(3)
    void saveOnlyKeepsTheShotAndCancelSendsNothing() throws Exception {
        harness.placeEarlierShots();
        harness.input("key 64");
        harness.awaitScreen();
        // This point is the Save only button, beside Upload.
        harness.input("click 320 336");
        String saved = harness.awaitChat("Saved as ").replaceAll(".*Saved as (\\S+)\\.$", "$1");
        assertTrue(Files.isRegularFile(dir.resolve("screenshots").resolve(saved)));
        // The saved shot must not have replaced any of the ten files placed just before.
        harness.assertEarlierShotsKept();

        harness.input("key 64");
        harness.awaitScreen();
        harness.input("key 256");
        // Ten ticks give an upload time to start, and newChat must then show no "Uploading" line.
        harness.game.waitTicks(10);
        assertFalse(harness.newChat().stream().anyMatch(line -> line.contains("Uploading")), harness.newChat().toString());
    }

    @Test
    @Order(4)
    void aShotThatStillDoesNotFitIsRefusedBeforeSending() throws Exception {
        // Random pixels from a fixed seed barely compress, so the PNG stays over the byte cap. The
        // seed keeps every run identical.
        BufferedImage noise = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int y = 0; y < 720; y++) {
            for (int x = 0; x < 1280; x++) {
                noise.setRGB(x, y, random.nextInt());
            }
        }
        Files.createDirectories(dir.resolve("screenshots"));
        ImageIO.write(noise, "png", dir.resolve("screenshots/noise.png").toFile());
        long before;
        // Counting the files under the site's folder before and after the command shows whether
        // anything reached the site.
        try (var files = Files.list(dir.resolve("site"))) {
            before = files.count();
        }
        harness.input("/alascreen upload \"noise.png\"");
        // The limit reads 97.7 KB because 100,000 / 1024 ≈ 97.66.
        harness.awaitChat("larger than the site's limit of 97.7 KB");
        harness.game.waitTicks(5);
        assertNull(harness.game.minecraft.gui.screen());
        try (var files = Files.list(dir.resolve("site"))) {
            assertEquals(before, files.count());
        }
    }

    @Test
    @Order(5)
    void doNotAskAgainTurnsTheConfirmScreenOffForGood() throws Exception {
        harness.input("key 64");
        harness.awaitScreen();
        // (250, 305) is the control clicked before Upload, and the assertion expects it to save
        // confirmBeforeUpload false to alascreen.json.
        harness.input("click 250 305", UPLOAD);
        harness.awaitChat("Shared: ");
        assertTrue(Files.readString(dir.resolve("config/alascreen.json")).contains("\"confirmBeforeUpload\": false"));

        harness.input("key 64");
        // With the confirm screen off, the key alone uploads and no screen opens.
        harness.awaitChat("Shared: ");
        assertNull(harness.game.minecraft.gui.screen());
    }

    @Test
    @Order(6)
    void aSiteOutOfReachIsSaidInChat() throws Exception {
        // Stopping the site makes the next upload fail to connect, which Feedback reports as an
        // unreachable host. The port is still read from the stopped site.
        harness.site.stop();
        harness.input("key 64");
        harness.awaitChat("Could not reach 127\\.0\\.0\\.1:" + harness.site.port());
    }
}
