package day.alacraft.alascreen;

import day.alacraft.alascreen.api.AlaScreenApi;
import day.alacraft.alascreen.api.ApiError;
import day.alacraft.alascreen.api.ApiErrorCode;
import day.alacraft.alascreen.api.ApiException;
import day.alacraft.alascreen.api.SiteLimits;
import day.alacraft.alascreen.api.UploadResult;
import day.alacraft.alascreen.history.UploadHistory;
import day.alacraft.alascreen.history.UploadRecord;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/** Uploads, deletes and remembers screenshots, checking them against the site's limits. */
public final class UploadService {

    private final Config config;
    private final AlaScreenApi api;
    private final UploadHistory history;
    private final String minecraftVersion;
    private final String loader;
    private volatile SiteLimits limits = SiteLimits.DEFAULTS;

    /** A service sending through {@code api} and remembering uploads in {@code history}. */
    public UploadService(Config config, AlaScreenApi api, UploadHistory history, String minecraftVersion,
                         String loader) {
        this.config = config;
        this.api = api;
        this.history = history;
        this.minecraftVersion = minecraftVersion;
        this.loader = loader;
    }

    /** The limits last read from the site, {@link SiteLimits#DEFAULTS} before that. */
    public SiteLimits limits() {
        return limits;
    }

    /** Asks the site for its limits in the background and keeps them. */
    public void warmUp() {
        api.limits().whenComplete((read, failure) -> {
            if (failure == null) {
                limits = read;
            } else {
                AlaScreen.LOGGER.warn("Could not read the limits of {} (Minecraft {}, {}); using the defaults: {}",
                        api.host(), minecraftVersion, loader, cause(failure).toString());
            }
        });
    }

    /** Why the site would refuse an image of this size, or empty when it fits the limits. */
    public Optional<ApiErrorCode> reject(long bytes, int width, int height) {
        SiteLimits current = limits;
        if (current.maxBytes() > 0 && bytes > current.maxBytes()) {
            return Optional.of(ApiErrorCode.FILE_TOO_LARGE);
        }
        if (current.maxPixels() > 0 && (long) width * height > current.maxPixels()) {
            return Optional.of(ApiErrorCode.TOO_MANY_PIXELS);
        }
        return Optional.empty();
    }

    /** Sends a PNG and, when the history is kept, remembers it. */
    public CompletableFuture<UploadResult> upload(byte[] png, int width, int height, String fileName, String locale) {
        return api.upload(png, width, height, fileName, locale).thenApply(result -> {
            if (config.persistHistory) {
                history.add(new UploadRecord(result.id(), result.url(), fileName, Instant.now(),
                        result.deleteToken()));
            }
            return result;
        });
    }

    /** The client of the site. */
    public AlaScreenApi api() {
        return api;
    }

    /** Up to {@code n} uploads, newest first. */
    public List<UploadRecord> recent(int n) {
        return history.recent(n);
    }

    /** The newest upload for {@code "last"}, else the upload with this id. */
    public Optional<UploadRecord> find(String idOrLast) {
        return history.find(idOrLast);
    }

    /** Deletes an upload on the site and forgets it; completes with the record. */
    public CompletableFuture<UploadRecord> delete(String idOrLast) {
        Optional<UploadRecord> found = history.find(idOrLast);
        if (found.isEmpty()) {
            return CompletableFuture.failedFuture(new ApiException(new ApiError(0, ApiErrorCode.NOT_FOUND,
                    "not_found", "No such upload in the history.", Optional.empty())));
        }
        UploadRecord record = found.get();
        return api.delete(record.id(), record.deleteToken()).handle((ignored, failure) -> {
            if (failure == null) {
                history.remove(record.id());
                return record;
            }
            if (cause(failure) instanceof ApiException e && e.error().code() == ApiErrorCode.NOT_FOUND) {
                history.remove(record.id());
            }
            throw failure instanceof CompletionException c ? c : new CompletionException(failure);
        });
    }

    /** What a future's failure stands for, without its CompletionException or ExecutionException wrappers. */
    public static Throwable cause(Throwable failure) {
        Throwable cause = failure;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }
}
