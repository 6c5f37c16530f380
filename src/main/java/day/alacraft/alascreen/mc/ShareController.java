/*
 * Runs the whole path of a screenshot share. A share can start from a fresh capture, from a saved
 * file, or from the newest png in the screenshots directory. Each share is capped to the service
 * limits, checked for refusal, and then either uploaded directly or handed to a confirm screen
 * whose callbacks apply marks off the render thread. The result is then uploaded or saved, and the
 * outcome is reported in chat. The busy flag lets only one share run at a time. Every ending path
 * clears it: failure, refusal, cancel, save-only, and upload completion. Work runs on named
 * threads and always returns to the client thread through minecraft.execute. The class also lists
 * history, copies an image, runs a two-step delete and prints help.
 */
package day.alacraft.alascreen.mc;

import com.mojang.blaze3d.platform.NativeImage;

import day.alacraft.alascreen.AlaScreen;
import day.alacraft.alascreen.Config;
import day.alacraft.alascreen.UploadService;
import day.alacraft.alascreen.annotate.Markup;
import day.alacraft.alascreen.api.ApiError;
import day.alacraft.alascreen.api.ApiErrorCode;
import day.alacraft.alascreen.api.ApiException;
import day.alacraft.alascreen.clipboard.CopyOutcome;
import day.alacraft.alascreen.clipboard.ImageClipboard;
import day.alacraft.alascreen.history.UploadRecord;
import day.alacraft.alascreen.i18n.SiteLocale;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * Drives one share end to end: capture, confirm, annotate, upload, and report the link with
 * buttons below it.
 *
 * <p>The share key shares the shot offered by the {@link SharePrompt} toast while it is armed,
 * and otherwise takes a fresh shot. {@link #uploadExisting} shares a file that is already saved,
 * and {@link #uploadLatest} shares the newest one in the folder.
 *
 * <p>The capped file is always the file that goes up - see the note on {@link #proceed}.
 */
public final class ShareController {

    private final Config config;
    private final UploadService service;
    /**
     * The file that rememberDoNotAsk writes the config back to.
     */
    private final Path configFile;
    /** Where older screenshots live, and where an existing file is read from. */
    private final Path screenshotsDirectory;
    /**
     * Set while a share is in progress, from capture or file read until upload, save or cancel.
     * compareAndSet on it rejects a second share with a busy message.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Guards image copying separately from busy, so a copy can run while a share is in progress
     * but two copies cannot overlap.
     */
    private final AtomicBoolean copying = new AtomicBoolean();

    /** The live share key, if any. {@code null} until the key mapping is handed over. */
    private KeyMapping shareKey;

    public ShareController(Config config, UploadService service, Path configFile, Path screenshotsDirectory) {
        this.config = config;
        this.service = service;
        this.configFile = configFile;
        this.screenshotsDirectory = screenshotsDirectory;
        // From construction on, every screenshot the game saves reaches offerSaved, which may
        // raise the toast.
        ScreenshotHook.whenSaved(this::offerSaved);
    }

    /** Lets the toast name the share key - read again every time it shows. */
    public void useShareKey(KeyMapping key) {
        this.shareKey = key;
    }

    /**
     * The share key, pressed in play: shares the shot the toast offers, or takes a fresh one.
     */
    public void onShareKey(Minecraft minecraft) {
        // Only a toast that is still showing yields a name, so a press after it fades takes a
        // fresh shot instead.
        Optional<String> offered = SharePrompt.armedFileName();
        if (offered.isPresent()) {
            // The toast is taken down before the busy check in uploadExisting, so the press always
            // clears it, even when it is answered with a busy message.
            SharePrompt.dismiss();
            uploadExisting(minecraft, offered.get());
            return;
        }
        // Nothing armed: this press takes a fresh shot, and any prompt still up goes away.
        SharePrompt.dismiss();
        captureAndShare(minecraft);
    }

    /** Lets the toast dismiss itself and free its texture. */
    public void clientTick(Minecraft minecraft) {
        SharePrompt.tick(minecraft);
    }

    /*
     * Offers the toast for a screenshot the game has just saved, if the config allows it and a
     * world is loaded.
     */
    private void offerSaved(File file) {
        if (!config.toastAfterCapture) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        // No world, no toast.
        if (minecraft.level == null) {
            return;
        }
        // The hint names the key as currently bound, or falls back to a separate message when
        // there is no key yet or it is unbound.
        Component hint = shareKey != null && !shareKey.isUnbound()
                ? Component.translatable("alascreen.toast.hint", shareKey.getTranslatedKeyMessage())
                : Component.translatable("alascreen.toast.hint_unbound");
        SharePrompt.show(minecraft, file.toPath(), Component.translatable("alascreen.toast.saved"), hint);
    }

    /** Captures the screen and takes it through to a link. */
    public void captureAndShare(Minecraft minecraft) {
        // Claims the single share slot; a press during another share only reports busy and changes
        // nothing.
        if (!busy.compareAndSet(false, true)) {
            tellBusy(minecraft);
            return;
        }
        tell(minecraft, ChatFormat.info("alascreen.chat.capturing"));
        // An empty directory tells the capture not to write a local copy.
        Optional<Path> saveTo = config.saveLocalCopy ? Optional.of(screenshotsDirectory) : Optional.empty();
        ScreenCapture.capture(minecraft, saveTo, work -> new Thread(work, "AlaScreen encode").start())
                .whenComplete((shot, failure) -> minecraft.execute(() -> {
                    if (failure != null) {
                        // The slot is freed before reporting, because this capture ends here.
                        busy.set(false);
                        AlaScreen.LOGGER.error("Capture failed.", failure);
                        tell(minecraft, ChatFormat.error("alascreen.error.capture_failed"));
                        return;
                    }
                    onCaptured(minecraft, shot);
                }));
    }

    private void onCaptured(Minecraft minecraft, CapturedShot original) {
        original.savedTo().ifPresent(path -> tell(minecraft,
                ChatFormat.info("alascreen.chat.saved_local", path.getFileName().toString())));
        proceed(minecraft, original);
    }

    /*
     * The capped shot is the one going up: the confirm screen and the upload both get the shot
     * after it has been fitted to the server's limits. The original is kept as the full-size
     * source for the marks.
     */
    private void proceed(Minecraft minecraft, CapturedShot original) {
        // Resized copies go to a hidden sibling of the screenshots directory.
        CapturedShot shot = ScreenCapture.fitToLimit(
                original,
                service.limits().maxBytes(),
                service.limits().maxPixels(),
                screenshotsDirectory.resolveSibling(".alascreen-tmp")
        );
        // fitToLimit returns the same object when no change was needed, so an identity check is
        // enough to tell whether the shot was resized.
        if (shot != original) {
            tell(minecraft, ChatFormat.info("alascreen.chat.resized",
                    shot.width(), shot.height(), ChatFormat.size(shot.bytes())));
        }

        // Still refused after the cap: say so here rather than after a confirm screen.
        Optional<ApiErrorCode> refusal = service.reject(shot.bytes(), shot.width(), shot.height());
        // The refusal is wrapped in a locally built error with status 0, so it is reported through
        // the same Feedback path as a server failure.
        if (refusal.isPresent()) {
            shot.close();
            // This share ends here without reaching the server, so the slot is released.
            busy.set(false);
            tell(minecraft, Feedback.failed(
                    new ApiException(new ApiError(0, refusal.get(), "", "Refused before sending.", Optional.empty())),
                    service.api().host(), service.limits(), shot.width(), shot.height()
            ));
            return;
        }

        if (!config.confirmBeforeUpload) {
            // Only the encoded bytes are uploaded, so the image can go.
            shot.close();
            upload(minecraft, shot);
            return;
        }

        // The confirm screen takes over the shot from here.
        // There are four callbacks. Confirm marks then uploads, keep marks then only saves, cancel
        // just frees the slot, and the fourth records the do-not-ask choice. The original is
        // passed as the full-size source for crops.
        minecraft.setScreenAndShow(new ConfirmUploadScreen(
                shot,
                original.width(), original.height(),
                (confirmed, markup) -> withMarks(minecraft, confirmed, original, markup,
                        marked -> upload(minecraft, marked)),
                (kept, markup) -> withMarks(minecraft, kept, original, markup,
                        marked -> saveOnly(minecraft, marked)),
                () -> busy.set(false),
                this::rememberDoNotAsk
        ));
    }

    /**
     * Applies the marks from the screen off the render thread. A crop on a resized shot works
     * from the full-size original; otherwise the marks go onto a copy of the shown image. The
     * result is capped and its image closed before it is handed on.
     */
    private void withMarks(Minecraft minecraft, CapturedShot shot, CapturedShot source,
                           Markup markup, Consumer<CapturedShot> then) {
        // With no marks the shot passes through unchanged and nothing runs off-thread.
        if (markup.isEmpty()) {
            then.accept(shot);
            return;
        }
        // Cropping works from the full-size original only when the shown shot is a resized copy;
        // otherwise the shown image already has full detail.
        boolean fullSize = markup.crop().isPresent() && source != shot;
        // We are on the render thread: hand the marks a copy of what is already on screen.
        NativeImage preview = fullSize ? null : ScreenCapture.copyOf(shot.image());
        Path workDirectory = screenshotsDirectory.resolveSibling(".alascreen-tmp");
        CompletableFuture
                .supplyAsync(
                        () -> ScreenCapture.mark(shot,
                                fullSize ? ScreenCapture.decode(source.png()) : preview,
                                markup, workDirectory),
                        work -> new Thread(work, "AlaScreen mark").start()
                )
                .whenComplete((marked, failure) -> minecraft.execute(() -> {
                    if (failure != null) {
                        // A failed mark ends the share, so the slot is freed.
                        busy.set(false);
                        AlaScreen.LOGGER.error("Could not apply the marks.", failure);
                        tell(minecraft, ChatFormat.error("alascreen.error.annotate_failed"));
                        return;
                    }
                    marked.savedTo().ifPresent(path -> tell(minecraft,
                            ChatFormat.info("alascreen.chat.saved_local", path.getFileName().toString())));
                    // Marking can change size or pixel count, so the marked result is capped again
                    // before it goes to upload or save.
                    CapturedShot fitted = ScreenCapture.fitToLimit(
                            marked,
                            service.limits().maxBytes(),
                            service.limits().maxPixels(),
                            workDirectory
                    );
                    // Only the encoded bytes are used from here on, so the image is closed before
                    // it is handed on.
                    fitted.close();
                    then.accept(fitted);
                }));
    }

    /**
     * Keeps a shot without sharing. A shot we never saved gets written to disk now, so declining
     * an upload does not throw the capture away.
     */
    private void saveOnly(Minecraft minecraft, CapturedShot shot) {
        // Keeping instead of uploading ends the share, so the slot is freed first, whether or not
        // the write below succeeds.
        busy.set(false);
        if (shot.savedTo().isPresent()) {
            // A shot that already has a file on disk needs no second copy.
            return;
        }
        try {
            Files.createDirectories(screenshotsDirectory);
            // A shot of the same second already there keeps its file; this one gets a numbered name.
            Path target = ScreenCapture.unusedPath(screenshotsDirectory, shot.fileName());
            Files.write(target, shot.png());
            tell(minecraft, ChatFormat.info("alascreen.chat.saved_local", target.getFileName().toString()));
        } catch (IOException e) {
            AlaScreen.LOGGER.warn("Could not save the screenshot ({}).", e.getMessage());
            tell(minecraft, ChatFormat.error("alascreen.error.capture_failed"));
        }
    }

    /**
     * Turns the confirm screen off and saves the config when the player chose "do not ask again".
     */
    private void rememberDoNotAsk(boolean remember) {
        if (!remember) {
            return;
        }
        // The in-memory flag is changed before saving, so the choice holds for this session even
        // if the save below fails.
        config.confirmBeforeUpload = false;
        try {
            config.save(configFile);
        } catch (IOException e) {
            AlaScreen.LOGGER.warn("Could not save the config after 'do not ask again' ({}).", e.getMessage());
        }
    }

    private void upload(Minecraft minecraft, CapturedShot shot) {
        // Name and size what is about to be uploaded.
        tell(minecraft, ChatFormat.info("alascreen.chat.uploading", shot.fileName(), ChatFormat.size(shot.bytes())));
        // The site is asked for the client's language.
        String locale = SiteLocale.of(minecraft.options.languageCode);
        service.upload(shot.png(), shot.width(), shot.height(), shot.fileName(), locale).whenComplete((result, failure) -> minecraft.execute(() -> {
            // The slot is freed on both success and failure, since the upload is the last step of
            // the share.
            busy.set(false);
            if (failure != null) {
                tell(minecraft, Feedback.failed(failure, service.api().host(),
                        service.limits(), shot.width(), shot.height()));
                return;
            }
            // The copy-image button is offered only when the file is on disk and the upload is
            // kept in the history.
            boolean canCopyImage = shot.savedTo().isPresent() && config.persistHistory;
            tell(minecraft, Feedback.uploaded(result, canCopyImage));
            if (config.copyLinkToClipboard) {
                minecraft.keyboardHandler.setClipboard(result.url());
                tell(minecraft, ChatFormat.info("alascreen.chat.copied"));
            }
        }));
    }

    /**
     * Uploads a screenshot that was already saved. Capped and confirmed exactly like a fresh
     * capture.
     *
     * <p>Given a bare file name: the path is built from our own screenshots directory and must
     * stay inside it.
     */
    public void uploadExisting(Minecraft minecraft, String fileName) {
        // Saved files take the same slot as fresh captures, so a file upload is refused while any
        // share is running.
        if (!busy.compareAndSet(false, true)) {
            tellBusy(minecraft);
            return;
        }
        Optional<Path> resolved = insideScreenshots(fileName);
        // A name that escapes the directory, such as "../x.png", normalizes outside it and is
        // reported as not found.
        if (resolved.isEmpty()) {
            busy.set(false);
            tell(minecraft, ChatFormat.error("alascreen.error.not_found"));
            return;
        }
        Path path = resolved.get();
        // Reading and decoding run off the render thread.
        CompletableFuture
                .supplyAsync(() -> read(path, fileName), work -> new Thread(work, "AlaScreen read").start())
                .whenComplete((shot, failure) -> minecraft.execute(() -> {
                    if (failure != null) {
                        busy.set(false);
                        AlaScreen.LOGGER.warn("Could not read {} for upload.", path, failure);
                        tell(minecraft, ChatFormat.error("alascreen.error.not_found"));
                        return;
                    }
                    // From here a saved file follows exactly the same cap, check and confirm steps
                    // as a fresh capture.
                    proceed(minecraft, shot);
                }));
    }

    /**
     * Shares the most recently modified png in the screenshots directory.
     */
    public void uploadLatest(Minecraft minecraft) {
        // The stream holds a directory handle, so try-with-resources closes it.
        try (Stream<Path> files = Files.list(screenshotsDirectory)) {
            Optional<Path> newest = files
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                    .max(Comparator.comparingLong(path -> path.toFile().lastModified()));
            if (newest.isEmpty()) {
                tell(minecraft, ChatFormat.info("alascreen.chat.empty_history"));
                return;
            }
            // Only the bare name is passed, so uploadExisting checks again that it lies inside the
            // directory, and takes the busy slot.
            uploadExisting(minecraft, newest.get().getFileName().toString());
        } catch (IOException e) {
            AlaScreen.LOGGER.warn("Could not list {} ({}).", screenshotsDirectory, e.getMessage());
            tell(minecraft, ChatFormat.error("alascreen.error.not_found"));
        }
    }

    /**
     * The file, but only if its normalized path stays inside the screenshots directory. A name
     * that cannot even be a path gives nothing.
     */
    private Optional<Path> insideScreenshots(String fileName) {
        try {
            // resolve on an absolute name yields that name, and normalize folds "..", so
            // startsWith rejects anything outside the directory.
            Path path = screenshotsDirectory.resolve(fileName).normalize();
            return path.startsWith(screenshotsDirectory.normalize()) ? Optional.of(path) : Optional.empty();
        } catch (InvalidPathException impossibleName) {
            return Optional.empty();
        }
    }

    /**
     * Reads and decodes a saved screenshot. Runs off the render thread.
     */
    private static CapturedShot read(Path path, String fileName) {
        try {
            byte[] png = Files.readAllBytes(path);
            NativeImage image = NativeImage.read(png);
            // The returned shot already counts as saved, at the file it was read from.
            return new CapturedShot(png, image.getWidth(), image.getHeight(), fileName, Optional.of(path), image);
        } catch (IOException e) {
            // An unchecked exception is needed because this runs inside supplyAsync, which cannot
            // throw checked exceptions.
            throw new IllegalStateException("Could not read " + path + ": " + e.getMessage(), e);
        }
    }

    public void list(Minecraft minecraft) {
        // Asks the service for ten entries; an empty result gets a single message instead of a
        // header.
        List<UploadRecord> recent = service.recent(10);
        if (recent.isEmpty()) {
            tell(minecraft, ChatFormat.info("alascreen.chat.empty_history"));
            return;
        }
        tell(minecraft, ChatFormat.info("alascreen.chat.list_header"));
        for (UploadRecord record : recent) {
            tell(minecraft, listLine(record));
        }
    }

    /**
     * Formats to the minute in 24-hour time, in the system zone applied in listLine.
     */
    private static final DateTimeFormatter LIST_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * One history entry: the link opens or copies, and when a delete token was kept, a button
     * deletes. The token itself never appears in the chat line.
     */
    private static Component listLine(UploadRecord record) {
        // A blank file name falls back to the record id so the line is never empty.
        String name = record.fileName().isBlank() ? record.id() : record.fileName();
        String when = LIST_TIME.format(record.uploadedAt().atZone(ZoneId.systemDefault()));
        // The entry text itself opens the link on click and shows it on hover, followed by
        // separate open and copy buttons.
        MutableComponent line = Component.empty()
                .append(Component.translatable("alascreen.chat.list_entry", when, name).withStyle(style -> style
                        .withColor(ChatFormatting.GRAY)
                        .withClickEvent(new ClickEvent.OpenUrl(URI.create(record.url())))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal(record.url())))))
                .append(ChatFormat.space())
                .append(ChatFormat.urlButton("alascreen.button.open", "alascreen.button.open.hover", record.url()))
                .append(ChatFormat.space())
                .append(ChatFormat.copyButton("alascreen.button.copy_link", "alascreen.button.copy_link.hover", record.url()));
        // Records without a delete token get no delete button, since the server could not be asked
        // to delete them.
        if (record.hasToken()) {
            line.append(ChatFormat.space())
                    // The first press only asks for confirmation.
                    .append(ChatFormat.button("alascreen.button.delete", "alascreen.button.delete.hover",
                            "alascreen delete " + record.id()));
        }
        return line;
    }

    /**
     * Copies the picture itself to the clipboard, off the render thread.
     */
    public void copyImage(Minecraft minecraft, String idOrLast) {
        // A second request during a copy is dropped silently, with no chat message.
        if (!copying.compareAndSet(false, true)) {
            return;
        }
        Optional<UploadRecord> target = service.find(idOrLast);
        if (target.isEmpty()) {
            copying.set(false);
            // Say why nothing was copied: no history at all, or no such entry.
            tell(minecraft, service.recent(1).isEmpty()
                    ? ChatFormat.info("alascreen.chat.empty_history")
                    : ChatFormat.error("alascreen.error.not_found"));
            return;
        }
        // The history's file name is checked like any user-supplied name, and must also still
        // exist as a regular file.
        Optional<Path> path = insideScreenshots(target.get().fileName());
        if (path.isEmpty() || !Files.isRegularFile(path.get())) {
            copying.set(false);
            tell(minecraft, ChatFormat.error(CopyOutcome.FILE_MISSING.messageKey()));
            return;
        }
        CompletableFuture.supplyAsync(
                () -> ImageClipboard.copy(path.get()),
                work -> new Thread(work, "AlaScreen clipboard").start()
        ).whenComplete((outcome, failure) -> minecraft.execute(() -> {
            copying.set(false);
            if (failure != null) {
                AlaScreen.LOGGER.warn("Copying {} to the clipboard failed.", path.get(), failure);
                tell(minecraft, ChatFormat.error(CopyOutcome.FAILED.messageKey()));
                return;
            }
            // A finished copy can still report a non-success outcome, which is shown as an error
            // with its own message key.
            tell(minecraft, outcome.succeeded()
                    ? ChatFormat.info(outcome.messageKey())
                    : ChatFormat.error(outcome.messageKey()));
        }));
    }

    // ==================== Delete ====================

    /**
     * The first press of a delete: nothing is deleted, the chat line only asks, with confirm and
     * cancel buttons. The entry is looked up in the local history.
     */
    public void askDelete(Minecraft minecraft, String idOrLast) {
        // The record is looked up locally only to confirm it exists and to get a concrete id.
        Optional<UploadRecord> target = service.find(idOrLast);
        if (target.isEmpty()) {
            tell(minecraft, ChatFormat.error("alascreen.error.not_found"));
            return;
        }
        // The buttons carry the resolved id rather than the input, so confirming "last" deletes
        // this entry even if a newer upload arrives in between.
        String id = target.get().id();
        tell(minecraft, ChatFormat.info("alascreen.chat.delete_confirm", id)
                .append(ChatFormat.space())
                .append(ChatFormat.button("alascreen.button.confirm_delete", "alascreen.button.confirm_delete.hover",
                        "alascreen delete " + id + " confirm"))
                .append(ChatFormat.space())
                .append(ChatFormat.button("alascreen.button.cancel", "alascreen.button.cancel.hover",
                        "alascreen delete " + id + " cancel")));
    }

    /** Dropping the confirmation. */
    public void cancelDelete(Minecraft minecraft) {
        tell(minecraft, ChatFormat.info("alascreen.chat.delete_cancelled"));
    }

    /** The confirmed deletion: sends it and reports the outcome. */
    public void delete(Minecraft minecraft, String idOrLast) {
        service.delete(idOrLast).whenComplete((record, failure) -> minecraft.execute(() -> {
            if (failure != null) {
                // There is no image here, so zero width and height are passed to the failure
                // report.
                tell(minecraft, Feedback.failed(failure, service.api().host(), service.limits(), 0, 0));
                return;
            }
            tell(minecraft, ChatFormat.info("alascreen.chat.deleted", record.id()));
        }));
    }

    // ==================== Help ====================

    /** The command list, with what each part is for. */
    public void help(Minecraft minecraft) {
        tell(minecraft, ChatFormat.info("alascreen.command.help_header"));
        helpLine(minecraft, "alascreen", "alascreen.command.help_last");
        helpLine(minecraft, "alascreen list", "alascreen.command.help_list");
        helpLine(minecraft, "alascreen copyimage <id|last>", "alascreen.command.help_copy_image");
        helpLine(minecraft, "alascreen delete <id|last>", "alascreen.command.help_delete");
        helpLine(minecraft, "alascreen help", "alascreen.command.help_help");
    }

    private void helpLine(Minecraft minecraft, String usage, String descriptionKey) {
        // Each line shows the usage with a leading slash and two spaces, then the gray
        // description.
        tell(minecraft, Component.empty()
                .append(ChatFormat.detail("/" + usage + "  "))
                .append(Component.translatable(descriptionKey).withStyle(ChatFormatting.GRAY)));
    }

    private void tellBusy(Minecraft minecraft) {
        tell(minecraft, ChatFormat.info("alascreen.chat.busy"));
    }

    private void tell(Minecraft minecraft, Component message) {
        // Before the HUD exists, messages go to the log instead of chat.
        if (minecraft.gui != null && minecraft.gui.hud != null) {
            minecraft.gui.hud.getChat().addClientSystemMessage(message);
        } else {
            AlaScreen.LOGGER.info("{}", message.getString());
        }
    }
}
