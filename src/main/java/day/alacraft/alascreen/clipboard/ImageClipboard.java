/*
 * Reads an image file from disk and places the decoded picture on the system clipboard, reporting
 * how it went as a CopyOutcome. The checks run in order: missing file, headless environment,
 * unreadable image, then the clipboard write. Only the clipboard write can succeed, giving COPIED.
 */
package day.alacraft.alascreen.clipboard;

import day.alacraft.alascreen.AlaScreen;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** Puts a saved picture itself, not its link, on the system clipboard. */
public final class ImageClipboard {

    private ImageClipboard() {
    }

    public static CopyOutcome copy(Path file) {
        if (!Files.isRegularFile(file)) {
            return CopyOutcome.FILE_MISSING;
        }
        // Checked before decoding so a headless game does not read the file only to fail at the
        // toolkit.
        if (GraphicsEnvironment.isHeadless()) {
            return CopyOutcome.NO_CLIPBOARD;
        }
        try {
            BufferedImage image = ImageIO.read(file.toFile());
            // ImageIO.read returns null rather than throwing when no installed reader recognises
            // the file's format.
            if (image == null) {
                return CopyOutcome.FAILED;
            }
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Picture(image), null);
            return CopyOutcome.COPIED;
        } catch (HeadlessException e) {
            return CopyOutcome.NO_CLIPBOARD;
        } catch (IOException | IllegalStateException e) {
            AlaScreen.LOGGER.warn("Could not copy {} to the clipboard ({}).", file, e.getMessage());
            return CopyOutcome.FAILED;
        }
    }

    /** The picture as clipboard content. */
    private record Picture(Image image) implements Transferable {

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {DataFlavor.imageFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }
    }
}
