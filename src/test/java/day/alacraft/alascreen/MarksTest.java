/*
 * Opens the confirm screen under Fabric with saveLocalCopy on. It draws a redaction, a frame, a
 * pen line and an arrow, undoes the arrow, crops with Shift, then uploads and checks pixels of the
 * result. GUI coordinates are converted to fractions of the preview and, through Crop.pixels, to
 * full-size shot pixels, so each mark's expected place is known. The uploaded bytes must equal the
 * saved "-marked.png" file, and the earlier shots placed first must be untouched.
 */
package day.alacraft.alascreen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import day.alacraft.alascreen.annotate.Crop;
import day.alacraft.alascreen.annotate.Stroke;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Marks and a crop drawn with the confirm screen's own mouse and key handlers, under Fabric. The
 * site takes at most 600,000 pixels, so the screen shows a scaled copy of the 1280x720 shot.
 */
class MarksTest {

    /** The preview's place on the 640x360 GUI: x, y, width, height. */
    private static final int[] PREVIEW = {122, 56, 395, 222};

    @Test
    void marksAndCropReachTheUploadedAndTheSavedPicture(@TempDir Path dir) throws Exception {
        // The 600,000-pixel cap is below 1280x720 = 921,600, which forces the preview to be a
        // scaled copy.
        try (GameHarness harness = GameHarness.start("fabric", dir, 0, 600_000, Map.of("saveLocalCopy", true))) {
            harness.placeEarlierShots();
            harness.input("key 64");
            harness.awaitScreen();
            harness.input(
                    "key 52", "click 140 70 1", "drag 180 100 1", "release 180 100 1",      // redact
                    "key 50", "click 615 161", "click 621 192",                           // frame, green, wide
                    "click 250 80 1", "drag 330 140 1", "release 330 140 1",
                    "key 51", "click 600 161", "click 591 192",                           // pen, yellow, thin
                    "click 200 200 1", "drag 250 200 1", "drag 300 200 1", "release 300 200 1",
                    "key 49", "click 585 161",                                            // arrow, red
                    "click 300 150 1", "drag 350 200 1", "release 350 200 1",
                    "key 90 ctrl", "key 90 ctrl shift", "key 90 ctrl",                    // undo, redo, undo
                    "key 53", "click 130 62 1", "drag 500 270 1", "release 500 270 1",    // crop
                    "click 500 270 1", "drag 400 220 1 shift", "release 400 220 1",       // its corner, with Shift
                    "click 505 265 1", "drag 507 267 1", "release 507 267 1",             // too small: kept
                    "frame " + dir.resolve("frame.png"));
            BufferedImage frame = ImageIO.read(dir.resolve("frame.png").toFile());
            // The frame is captured at 1280x720 while the GUI is 640x360, so GUI point (582, 58)
            // becomes pixel (1164, 116).
            assertEquals(0xFFC6C6C6, frame.getRGB(582 * 2, 58 * 2), "the pad is on screen");

            harness.input("click 240 336");
            String url = harness.awaitChat("Shared: ").replaceAll(".*Shared: (\\S+).*", "$1");
            byte[] png = GameHarness.get(url).body();
            BufferedImage shot = ImageIO.read(new ByteArrayInputStream(png));

            // The Shift drag moved the corner from (500, 270) to (400, 220), so the crop spans GUI
            // x 130..400 and y 62..220, and the tiny last drag must not change it. For example,
            // x(130) = (130 - 122) / 395 ≈ 0.020 of the shot's width.
            int[] crop = new Crop(x(130), y(62), x(400), y(220)).pixels(1280, 720);
            assertEquals(crop[3], shot.getHeight(), 1, "cut from the full-size shot");
            assertEquals(crop[3] * 16 / 9.0, shot.getWidth(), 1, "Shift keeps the shot's 16:9");
            // Mark positions are in full-shot pixels, shifted by the crop origin. The redaction
            // from GUI (140,70)-(180,100) covers about x 58..188 and y 45..143 of 1280x720, so
            // (123, 94) lies inside it.
            assertEquals(0xFF1E1E1E, shot.getRGB(123 - crop[0], 94 - crop[1]), "redaction");
            assertEquals(0xFF55FF55, shot.getRGB(545 - crop[0], 80 - crop[1]), "green frame edge");
            assertNotEquals(0xFF55FF55, shot.getRGB(545 - crop[0], 175 - crop[1]), "inside the frame");
            // The pen line at GUI y 200 falls at (200 - 56) / 222 × 720 ≈ 467. Its x range
            // 200..300 covers about 253..577, so (400, 467) is on the line.
            assertEquals(0xFFFFFF55, shot.getRGB(400 - crop[0], 467 - crop[1]), "yellow pen line");
            // The arrow from GUI (300,150) to (350,200) runs from about (577, 305) to (739, 467).
            // (657, 385) is near its middle and must lack the arrow's color after undo, redo,
            // undo.
            assertNotEquals(0xFFFF5555, shot.getRGB(657 - crop[0], 385 - crop[1]), "the arrow was undone");

            try (var files = Files.list(dir.resolve("screenshots"))) {
                Path marked = files.filter(f -> f.toString().endsWith("-marked.png")).findFirst().orElseThrow();
                assertArrayEquals(png, Files.readAllBytes(marked));
            }
            harness.assertEarlierShotsKept();
        }
    }

    /**
     * Turns a GUI x into a fraction of the preview width: (guiX - 122) / 395.
     */
    private static float x(double guiX) {
        return Stroke.Point.of((guiX - PREVIEW[0]) / PREVIEW[2], 0).x();
    }

    private static float y(double guiY) {
        return Stroke.Point.of(0, (guiY - PREVIEW[1]) / PREVIEW[3]).y();
    }
}
