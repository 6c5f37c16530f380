/*
 * Drives the /alascreen commands end to end under Forge through one shared GameHarness. With the
 * PER_CLASS lifecycle the harness starts once, and OrderAnnotation runs the tests in @Order
 * sequence, each relying on the state the earlier ones left. Test 2 puts two uploads on the site,
 * test 3 lists them, test 4 deletes the latest one, and test 5 copies what is then the latest.
 * Since awaitChat consumes the lines it matches, the awaits must also follow the order in which
 * chat lines appear.
 */
package day.alacraft.alascreen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The /alascreen commands under Forge, typed as a player types them. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsTest {

    Path dir;
    GameHarness harness;

    @BeforeAll
    void start(@TempDir Path dir) throws Exception {
        this.dir = dir;
        harness = GameHarness.start("forge", dir, 0, 0, Map.of());
    }

    @AfterAll
    void stop() throws Exception {
        harness.close();
    }

    @Test
    @Order(1)
    void withNothingUploadedListAndCopyImageSaySo() throws Exception {
        // Runs before any upload, so "last" has nothing to point at yet.
        harness.input("/alascreen list");
        harness.awaitChat("Nothing to show yet");
        harness.input("/alascreen copyimage last");
        harness.awaitChat("Nothing to show yet");
    }

    @Test
    @Order(2)
    void theBareCommandSharesTheNewestFileAndUploadTheQuotedOne() throws Exception {
        // The second file name holds a space and quotes, which exercises the quoted string
        // argument of upload.
        Path shots = Files.createDirectories(dir.resolve("screenshots"));
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", shots.resolve("old.png").toFile());
        ImageIO.write(new BufferedImage(500, 200, BufferedImage.TYPE_INT_RGB), "png", shots.resolve("my \"best\" shot.png").toFile());
        // Dating old.png a minute back makes the quoted file the newest one, which the bare
        // command must pick.
        Files.setLastModifiedTime(shots.resolve("old.png"), FileTime.from(Instant.now().minusSeconds(60)));

        harness.input("/alascreen");
        harness.awaitScreen();
        // This point is the confirm screen's Upload button, the same one ShareTest names UPLOAD.
        harness.input("click 240 336");
        harness.awaitChat("Uploading my \"best\" shot.png");
        String url = harness.awaitChat("Shared: ").replaceAll(".*Shared: (\\S+).*", "$1");
        // The assertion requires the site to serve exactly the bytes of the file.
        assertArrayEquals(Files.readAllBytes(shots.resolve("my \"best\" shot.png")), GameHarness.get(url).body());

        harness.input("/alascreen upload \"old.png\"");
        harness.awaitScreen();
        harness.input("click 240 336");
        harness.awaitChat("Uploading old.png");
        harness.awaitChat("Shared: .*\\[Copy image\\] -> run_command /alascreen copyimage ");
    }

    @Test
    @Order(3)
    void listShowsTheUploadsNewestFirstWithTheirButtons() throws Exception {
        harness.input("/alascreen list");
        harness.awaitChat("Your latest uploads:");
        // awaitChat only searches after its previous match. Finding old.png first and then my
        // "best" shot therefore proves newest-first order, because old.png was uploaded last in
        // test 2.
        assertTrue(harness.awaitChat("old\\.png").contains("[Delete] -> run_command /alascreen delete "));
        assertTrue(harness.awaitChat("my \"best\" shot\\.png").contains("[Open] -> open_url http://127.0.0.1:"));
    }

    @Test
    @Order(4)
    void deleteAsksFirstThenCancelKeepsAndConfirmRemoves() throws Exception {
        // "last" resolves to old.png, the most recent upload. The id is parsed from the question
        // and reused below.
        harness.input("/alascreen delete last");
        String ask = harness.awaitChat("Delete upload \\S+ from the site\\?");
        String id = ask.replaceAll(".*Delete upload (\\S+) from.*", "$1");
        assertTrue(ask.contains("[Keep it] -> run_command /alascreen delete " + id + " cancel"), ask);
        // The image address is built from the site's base URL and the id, so the test can check
        // whether the file still exists.
        String url = harness.site.baseUrl() + "/i/" + id + ".png";

        harness.input("/alascreen delete " + id + " cancel");
        harness.awaitChat("Nothing was deleted");
        // Cancel leaves the image served with status 200. Confirm below turns it into a 404 and
        // removes the id from history.json.
        assertEquals(200, GameHarness.get(url).statusCode());

        harness.input("/alascreen delete " + id + " confirm");
        harness.awaitChat("Deleted upload " + id);
        assertEquals(404, GameHarness.get(url).statusCode());
        assertFalse(Files.readString(dir.resolve("config/alascreen/history.json")).contains(id));
    }

    @Test
    @Order(5)
    void copyImagePutsThePictureOnTheClipboardOrSaysThereIsNone() throws Exception {
        // After test 4 deleted old.png, the latest upload is the 500x200 shot, which is what the
        // size checks below expect.
        harness.input("/alascreen copyimage last");
        // Without a display there is no picture clipboard, so only the chat message is checked.
        if (GraphicsEnvironment.isHeadless()) {
            harness.awaitChat("There is no clipboard for pictures");
            return;
        }
        harness.awaitChat("Picture copied to the clipboard");
        // Reads the clipboard back as PNG through the xclip tool, which has to be present whenever
        // the run is not headless.
        Process xclip = new ProcessBuilder("xclip", "-selection", "clipboard", "-t", "image/png", "-o").start();
        BufferedImage pasted = ImageIO.read(new ByteArrayInputStream(xclip.getInputStream().readAllBytes()));
        assertEquals(500, pasted.getWidth());
        assertEquals(200, pasted.getHeight());
    }

    @Test
    @Order(6)
    void namesOutsideScreenshotsAndUnknownIdsAreRefused() throws Exception {
        // A relative path that climbs out of screenshots gets the same message as an unknown id.
        harness.input("/alascreen upload \"../config/alascreen.json\"");
        harness.awaitChat("No such screenshot or upload");
        harness.input("/alascreen delete nope");
        harness.awaitChat("No such screenshot or upload");
        harness.input("/alascreen copyimage nope");
        harness.awaitChat("No such screenshot or upload");
        harness.input("/alascreen bogus");
        harness.awaitChat("Unknown or incomplete command");
    }

    @Test
    @Order(7)
    void helpListsTheCommands() throws Exception {
        harness.input("/alascreen help");
        harness.awaitChat("Ala Screen commands:");
        harness.awaitChat("/alascreen delete <id\\|last>  delete an upload");
    }
}
