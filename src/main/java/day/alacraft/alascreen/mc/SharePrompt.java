/*
 * Shows one toast after a screenshot is saved, with a thumbnail of that shot, and keeps in static
 * state which file a share-key press would share. The flow has three stages. show builds the
 * thumbnail on a worker thread, and install registers it as a texture under one fixed id and adds
 * or reuses the single toast. tick, called every client tick, dismisses the toast while a screen
 * is open and releases the texture and state once the toast is finished, gone from the queue, or
 * past its hard expiry. All state is static and only touched on the client thread, apart from the
 * thumbnail build.
 */
package day.alacraft.alascreen.mc;

import com.mojang.blaze3d.platform.NativeImage;

import day.alacraft.alascreen.AlaScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The toast shown after a screenshot is saved, with a thumbnail of the shot.
 *
 * <p>While it is showing, the share key shares that file. Only one such toast exists at a time:
 * a new screenshot reuses the toast already on screen, and the toast is dismissed whenever a
 * screen is open.
 */
public final class SharePrompt {

    /** The longest side of the thumbnail, in pixels. */
    private static final int THUMBNAIL_MAX_SIDE = 256;

    /**
     * One fixed texture id serves every thumbnail, so a newer registration replaces what the
     * reused toast draws.
     */
    private static final Identifier TEXTURE_ID = Identifier.fromNamespaceAndPath("alascreen", "toast/preview");
    /**
     * The toast on screen, and the name of the file a share-key press would share while it shows.
     */
    private static ShotToast toast;
    private static String fileName;
    /**
     * True between installing a thumbnail and releasing it; tick does nothing while it is false.
     */
    private static boolean textureRegistered;
    /**
     * Past this, the toast is released regardless of what the toast queue says.
     */
    private static long expiresAtMs;
    /** How long a toast may live at most before it is released. */
    private static final long HARD_EXPIRY_MS = 60_000L;

    /**
     * Only static members exist, so no instance is made.
     */
    private SharePrompt() {
    }

    /**
     * Builds a thumbnail of the file and shows the prompt carrying it. Reading and resizing happen
     * off the render thread; the toast is installed on it.
     */
    public static void show(Minecraft minecraft, Path file, Component title, Component hint) {
        CompletableFuture
                .supplyAsync(() -> thumbnailOf(file), work -> new Thread(work, "AlaScreen toast thumbnail").start())
                .whenComplete((thumbnail, failure) -> minecraft.execute(() -> {
                    // A thumbnail that could not be built means no toast at all, logged only at
                    // debug level.
                    if (failure != null || thumbnail == null) {
                        AlaScreen.LOGGER.debug("Could not build the toast thumbnail for {}.", file, failure);
                        return;
                    }
                    install(minecraft, thumbnail, file.getFileName().toString(), title, hint);
                }));
    }

    /** The file the share key would share, while the toast is showing. */
    public static Optional<String> armedFileName() {
        // All three must hold: a toast, still on screen, with a file, so a faded or released toast
        // arms nothing.
        return toast != null && toast.isShowing() && fileName != null ? Optional.of(fileName) : Optional.empty();
    }

    /** Takes the toast away. */
    public static void dismiss() {
        if (toast != null) {
            toast.dismiss();
        }
    }

    /**
     * Dismisses the toast while a screen is open, and releases it once it is finished, gone from
     * the queue, or expired.
     */
    public static void tick(Minecraft minecraft) {
        if (!textureRegistered) {
            return;
        }
        if (minecraft.gui != null && minecraft.gui.screen() != null) {
            dismiss();
        }
        // Any one reason releases the toast. It may be missing, finished, no longer the toast the
        // manager holds, or older than the sixty-second limit.
        boolean gone = toast == null || toast.hasFinished() || !stillQueuedOrVisible(minecraft)
                || System.currentTimeMillis() > expiresAtMs;
        if (gone) {
            release(minecraft);
        }
    }

    /**
     * Drops the thumbnail texture and forgets the toast.
     */
    public static void release(Minecraft minecraft) {
        if (textureRegistered) {
            minecraft.getTextureManager().release(TEXTURE_ID);
            textureRegistered = false;
        }
        toast = null;
        fileName = null;
    }

    /** True while our toast is either waiting in the queue or on screen. */
    private static boolean stillQueuedOrVisible(Minecraft minecraft) {
        // Without a toast manager the toast counts as gone, which lets tick release it.
        if (minecraft.gui == null || minecraft.gui.toastManager() == null) {
            return false;
        }
        // The identity comparison catches a toast the manager has replaced or dropped.
        return minecraft.gui.toastManager().getToast(ShotToast.class, ShotToast.token()) == toast;
    }

    /**
     * Puts the toast on screen, reusing one already there so that only one shot toast exists.
     *
     * <p>The shot saved last is the one that gets shared.
     */
    private static void install(Minecraft minecraft, NativeImage thumbnail, String name,
                                Component title, Component hint) {
        if (minecraft.gui == null || minecraft.gui.toastManager() == null) {
            // No texture takes over the thumbnail on this path, so it is closed here.
            thumbnail.close();
            return;
        }
        DynamicTexture texture = new DynamicTexture(() -> "Ala Screen toast", thumbnail);
        minecraft.getTextureManager().register(TEXTURE_ID, texture);
        textureRegistered = true;
        ShotToast existing = minecraft.gui.toastManager().getToast(ShotToast.class, ShotToast.token());
        Font font = minecraft.font;
        if (existing != null) {
            // Reusing the toast on screen keeps one shot toast; its size and text are reset to the
            // new thumbnail.
            existing.reset(font, thumbnail.getWidth(), thumbnail.getHeight(), title, hint);
            toast = existing;
        } else {
            toast = new ShotToast(TEXTURE_ID, font, thumbnail.getWidth(), thumbnail.getHeight(), title, hint);
            minecraft.gui.toastManager().addToast(toast);
        }
        // The name and expiry are set after either branch, so the newest saved shot is armed and
        // the sixty seconds start again.
        fileName = name;
        expiresAtMs = System.currentTimeMillis() + HARD_EXPIRY_MS;
    }

    /**
     * Decodes the file and scales it down to fit {@code THUMBNAIL_MAX_SIDE}, keeping its aspect
     * ratio. Returns {@code null} when the file cannot be read.
     */
    private static NativeImage thumbnailOf(Path file) {
        try {
            byte[] bytes = Files.readAllBytes(file);
            NativeImage full = NativeImage.read(bytes);
            int width = full.getWidth();
            int height = full.getHeight();
            // An image without a positive width and height is closed and treated as unreadable.
            if (width <= 0 || height <= 0) {
                full.close();
                return null;
            }
            // A shot that already fits is used as the thumbnail without a copy.
            if (width <= THUMBNAIL_MAX_SIDE && height <= THUMBNAIL_MAX_SIDE) {
                return full;
            }
            // The smaller ratio fits both sides. For example, 1920x1080 gives min(0.133, 0.237) =
            // 0.133, so the thumbnail is 256x144.
            double scale = Math.min((double) THUMBNAIL_MAX_SIDE / width, (double) THUMBNAIL_MAX_SIDE / height);
            int scaledWidth = Math.max(1, (int) Math.round(width * scale));
            int scaledHeight = Math.max(1, (int) Math.round(height * scale));
            NativeImage scaled = new NativeImage(scaledWidth, scaledHeight, false);
            try {
                full.resizeSubRectTo(0, 0, width, height, scaled);
            } finally {
                // The full image is closed whether or not resizing succeeds; only the scaled copy
                // is returned.
                full.close();
            }
            return scaled;
        } catch (Exception e) {
            AlaScreen.LOGGER.debug("Could not read {} for the toast ({}).", file, e.getMessage());
            return null;
        }
    }
}
