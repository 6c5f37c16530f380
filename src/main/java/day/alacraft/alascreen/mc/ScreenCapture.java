package day.alacraft.alascreen.mc;

import com.mojang.blaze3d.platform.NativeImage;

import day.alacraft.alascreen.AlaScreen;
import day.alacraft.alascreen.annotate.Crop;
import day.alacraft.alascreen.annotate.Markup;
import day.alacraft.alascreen.annotate.Rasterizer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/**
 * Turns the newly rendered frame into a PNG, and scales, marks and crops captures.
 */
public final class ScreenCapture {

    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    private ScreenCapture() {
    }

    /**
     * Takes a screenshot and yields it as bytes.
     *
     * <p>When {@code saveTo} is empty the frame goes to a temporary file, is read,
     * and is deleted.
     *
     * @param saveTo where to keep the file, if anywhere
     * @param io executor for writing and reading the file - it blocks on disk
     */
    public static CompletableFuture<CapturedShot> capture(Minecraft minecraft, Optional<Path> saveTo, Executor io) {
        CompletableFuture<CapturedShot> result = new CompletableFuture<>();
        try {
            Screenshot.takeScreenshot(minecraft.gameRenderer.mainRenderTarget(), image -> CompletableFuture.supplyAsync(() -> encode(image, saveTo), io)
                .whenComplete((shot, failure) -> {
                    if (failure != null) {
                        // On failure no shot owns the image, so release it here.
                        if (!image.isClosed()) {
                            image.close();
                        }
                        result.completeExceptionally(failure);
                    } else {
                        result.complete(shot);
                    }
                }));
        } catch (RuntimeException e) {
            AlaScreen.LOGGER.error("Could not capture the screen.", e);
            result.completeExceptionally(e);
        }
        return result;
    }

    /** Writes the frame out and reads it back, on the worker thread. */
    private static CapturedShot encode(NativeImage image, Optional<Path> directory) {
        String fileName = fileName();
        Path target = null;
        boolean temporary = directory.isEmpty();
        try {
            if (temporary) {
                target = Files.createTempFile("alascreen-", ".png");
            } else {
                Files.createDirectories(directory.get());
                target = unusedPath(directory.get(), fileName);
                fileName = target.getFileName().toString();
            }
            image.writeToFile(target);
            byte[] png = Files.readAllBytes(target);
            return new CapturedShot(
                    png,
                    image.getWidth(),
                    image.getHeight(),
                    fileName,
                    temporary ? Optional.empty() : Optional.of(target),
                    image);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write the screenshot: " + e.getMessage(), e);
        } finally {
            if (temporary && target != null) {
                try {
                    Files.deleteIfExists(target);
                } catch (IOException cleanup) {
                    AlaScreen.LOGGER.debug("Could not remove the temporary capture {}.", target);
                }
            }
        }
    }

    /**
     * Scales {@code shot} down until it fits both limits, in at most four attempts.
     *
     * <p>Within budget the shot is returned unchanged.
     */
    public static CapturedShot fitToLimit(CapturedShot shot, long maxBytes, long maxPixels, Path workDirectory) {
        if (!exceeds(shot, maxBytes, maxPixels)) {
            return shot;
        }

        NativeImage current = shot.image();
        CapturedShot best = shot;
        for (int attempt = 0; attempt < 4 && exceeds(best, maxBytes, maxPixels); attempt++) {
            double factor = 1.0;
            if (maxBytes > 0 && best.bytes() > maxBytes) {
                // PNG size is not linear in pixel count, so aim a little below the limit.
                factor = Math.min(factor, Math.sqrt((double) maxBytes / best.bytes()) * 0.9);
            }
            if (maxPixels > 0) {
                long pixels = (long) best.width() * best.height();
                if (pixels > maxPixels) {
                    factor = Math.min(factor, Math.sqrt((double) maxPixels / pixels));
                }
            }

            int width = Math.max(320, (int) Math.floor(current.getWidth() * factor));
            int height = Math.max(180, (int) Math.floor(current.getHeight() * factor));
            if (width >= current.getWidth() || height >= current.getHeight()) {
                break;
            }

            NativeImage scaled = new NativeImage(width, height, false);
            current.resizeSubRectTo(0, 0, current.getWidth(), current.getHeight(), scaled);
            byte[] png;
            try {
                png = encodeToBytes(scaled, workDirectory);
            } catch (IOException e) {
                scaled.close();
                AlaScreen.LOGGER.warn("Could not re-encode the scaled capture ({}).", e.getMessage());
                break;
            }
            if (current != shot.image()) {
                current.close();
            }
            current = scaled;
            best = new CapturedShot(png, width, height, shot.fileName(), shot.savedTo(), scaled);
        }

        if (best != shot) {
            // The original is no longer needed once a scaled version replaces it.
            shot.close();
        }
        return best;
    }

    /** An independent copy of {@code source}. */
    public static NativeImage copyOf(NativeImage source) {
        NativeImage copy = new NativeImage(source.format(), source.getWidth(), source.getHeight(), false);
        copy.copyFrom(source);
        return copy;
    }

    /** Decodes a PNG into a frame. The returned image is caller-owned. */
    public static NativeImage decode(byte[] png) {
        try {
            return NativeImage.read(png);
        } catch (IOException e) {
            throw new IllegalStateException("Could not decode the full-size capture: " + e.getMessage(), e);
        }
    }

    /**
     * Renders the strokes into {@code frame}, optionally crops it, and writes the
     * result - to a new file next to the original when it was saved, or to bytes
     * only when it was not.
     *
     * <p>The marked file gets its own name, so the original is not overwritten.
     * Takes ownership of {@code frame}.
     */
    public static CapturedShot mark(CapturedShot shot, NativeImage frame, Markup markup, Path workDirectory) {
        try {
            Rasterizer.paint(new ImageCanvas(frame), markup.strokes());
            if (markup.crop().isPresent()) {
                // Cropping copies into a new image and closes the source.
                frame = cut(frame, markup.crop().get());
            }

            if (shot.savedTo().isPresent()) {
                String name = markedName(shot.fileName());
                Path target = shot.savedTo().get().resolveSibling(name);
                frame.writeToFile(target);
                return new CapturedShot(
                        Files.readAllBytes(target), frame.getWidth(), frame.getHeight(),
                        name, Optional.of(target), frame);
            }

            // Not saved, so do not leave a file behind either.
            return new CapturedShot(
                    encodeToBytes(frame, workDirectory), frame.getWidth(), frame.getHeight(),
                    shot.fileName(), Optional.empty(), frame);
        } catch (IOException | RuntimeException e) {
            frame.close();
            throw new IllegalStateException("Could not apply the marks: " + e.getMessage(), e);
        }
    }

    /** Copies the cropped part of {@code frame} into a new image and closes {@code frame}. */
    private static NativeImage cut(NativeImage frame, Crop crop) {
        int[] rect = crop.pixels(frame.getWidth(), frame.getHeight());
        NativeImage piece = new NativeImage(frame.format(), rect[2], rect[3], false);
        try {
            frame.copyRect(piece, rect[0], rect[1], 0, 0, rect[2], rect[3], false, false);
        } catch (RuntimeException e) {
            piece.close();
            throw e;
        }
        frame.close();
        return piece;
    }

    /** {@code fileName} with {@code -marked} inserted before its extension. */
    static String markedName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0
                ? fileName.substring(0, dot) + "-marked" + fileName.substring(dot)
                : fileName + "-marked.png";
    }

    private static boolean exceeds(CapturedShot shot, long maxBytes, long maxPixels) {
        if (maxBytes > 0 && shot.bytes() > maxBytes) {
            return true;
        }
        return maxPixels > 0 && (long) shot.width() * shot.height() > maxPixels;
    }

    private static byte[] encodeToBytes(NativeImage image, Path workDirectory) throws IOException {
        Files.createDirectories(workDirectory);
        Path temporary = Files.createTempFile(workDirectory, "alascreen-scaled-", ".png");
        try {
            image.writeToFile(temporary);
            return Files.readAllBytes(temporary);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * {@code fileName} in {@code directory}, or, when a shot of the same second is there already,
     * the name with {@code _2}, {@code _3} and so on before its extension.
     */
    static Path unusedPath(Path directory, String fileName) {
        Path path = directory.resolve(fileName);
        for (int n = 2; Files.exists(path); n++) {
            path = directory.resolve(fileName.replace(".png", "_" + n + ".png"));
        }
        return path;
    }

    private static String fileName() {
        return LocalDateTime.now().format(FILE_STAMP) + ".png";
    }
}
