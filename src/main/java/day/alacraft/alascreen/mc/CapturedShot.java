/*
 * Bundles a screenshot's encoded PNG bytes with its size, file name, optional saved path and the
 * image they came from. close frees only that image.
 */
package day.alacraft.alascreen.mc;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.Optional;

/**
 * A captured screenshot: the PNG bytes together with the {@link NativeImage}
 * they came from, which may be null.
 *
 * @param savedTo the PNG's path when it was written to disk, empty otherwise
 */
public record CapturedShot(byte[] png, int width, int height, String fileName,
                           Optional<Path> savedTo, NativeImage image) {

    /**
     * This is the size of the encoded PNG, not of the raw pixels.
     */
    public long bytes() {
        return png.length;
    }

    /** Closes the image when one is held and still open; the bytes stay untouched. */
    public void close() {
        if (image != null && !image.isClosed()) {
            image.close();
        }
    }
}
