/*
 * Sends the mod's HTTP requests to the image site and turns its JSON answers into records. A
 * Builder gathers the address, User-Agent, source tag and optional token, and each instance owns
 * its own HttpClient until close(). Every public call builds its request with request(), which
 * adds the shared headers and timeout, and runs it through send(). send() fails the future on any
 * status outside 2xx with an ApiException whose ApiError error() derives from the body. Callers
 * get futures that fail with a CompletionException wrapping that exception, which
 * UploadService.cause unwraps.
 */
package day.alacraft.alascreen.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** The HTTP client of the image site. */
public final class AlaScreenApi {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private final String baseUrl;
    private final String userAgent;
    private final String source;
    private final String apiToken;
    private final HttpClient client;

    private AlaScreenApi(Builder builder) {
        this.baseUrl = builder.baseUrl;
        this.userAgent = builder.userAgent;
        this.source = builder.source;
        this.apiToken = builder.apiToken;
        // The 5 second limit covers only opening the connection; the 30 second REQUEST_TIMEOUT is
        // set on each request in request().
        this.client = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
    }

    /** A builder for a client of the site at {@code baseUrl}. */
    public static Builder builder(String baseUrl) {
        return new Builder(baseUrl);
    }

    /** The User-Agent the mod sends, e.g. {@code AlaScreen/1.0.0 (Minecraft 1.21; fabric)}. */
    public static String userAgent(String modVersion, String minecraftVersion, String loader) {
        return "AlaScreen/" + modVersion + " (Minecraft " + minecraftVersion + "; " + loader + ")";
    }

    /** The site's host and port, for messages. */
    public String host() {
        URI uri = URI.create(baseUrl);
        return uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
    }

    /** Asks the site for its limits. */
    public CompletableFuture<SiteLimits> limits() {
        HttpRequest request = request("/api/limits").GET().build();
        return send(request).thenApply(body -> {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            // A missing "maxBytes" or "maxPixels" makes get() return null and throw inside
            // thenApply, which fails the future instead of yielding partial limits.
            return new SiteLimits(json.get("maxBytes").getAsLong(), json.get("maxPixels").getAsLong());
        });
    }

    /** Sends a PNG to the site. */
    public CompletableFuture<UploadResult> upload(byte[] png, int width, int height, String fileName, String locale) {
        HttpRequest.Builder builder = request("/api/upload")
                .header("Content-Type", "image/png")
                .header("X-Width", Integer.toString(width))
                .header("X-Height", Integer.toString(height))
                .POST(HttpRequest.BodyPublishers.ofByteArray(png));
        if (fileName != null) {
            // URLEncoder writes spaces as "+", so "my shot.png" first becomes "my+shot.png" and
            // then "my%20shot.png"; a real "+" in the name is already "%2B", so only spaces are
            // changed.
            builder.header("X-File-Name", URLEncoder.encode(fileName, StandardCharsets.UTF_8)
                    .replace("+", "%20"));
        }
        if (locale != null) {
            builder.header("Accept-Language", locale);
        }
        return send(builder.build()).thenApply(body -> {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            // Fields the site leaves out or sends as null come back as null in the result rather
            // than failing.
            return new UploadResult(string(json, "id"), string(json, "url"), string(json, "deleteToken"));
        });
    }

    /** Asks the site to delete an image. */
    public CompletableFuture<Void> delete(String id, String deleteToken) {
        HttpRequest.Builder builder = request("/api/images/" + id).DELETE();
        if (deleteToken != null) {
            builder.header("X-Delete-Token", deleteToken);
        }
        // On success the body is thrown away and the future completes with null.
        return send(builder.build()).thenApply(body -> null);
    }

    /** Closes the underlying HTTP client. */
    public void close() {
        client.close();
    }

    private HttpRequest.Builder request(String path) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(REQUEST_TIMEOUT)
                .header("User-Agent", userAgent)
                .header("X-Source", source);
        if (apiToken != null) {
            builder.header("Authorization", "Bearer " + apiToken);
        }
        return builder;
    }

    private CompletableFuture<String> send(HttpRequest request) {
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> {
                    // Integer division groups statuses by hundreds, so 200 and 204 give 2 and
                    // pass, while 404 gives 4 and 503 gives 5 and fail.
                    if (response.statusCode() / 100 != 2) {
                        throw new ApiException(error(response.statusCode(), response.body()));
                    }
                    return response.body();
                });
    }

    /**
     * Builds the refusal from whatever the body holds. Code and message are read before the
     * limits, so if the "limits" object lacks a field the exception is caught and limits stay
     * empty while code and message are kept.
     */
    private static ApiError error(int status, String body) {
        String code = null;
        String message = null;
        Optional<SiteLimits> limits = Optional.empty();
        try {
            JsonElement parsed = JsonParser.parseString(body);
            if (parsed.isJsonObject()) {
                JsonObject json = parsed.getAsJsonObject();
                code = string(json, "error");
                message = string(json, "message");
                JsonElement reported = json.get("limits");
                if (reported != null && reported.isJsonObject()) {
                    JsonObject object = reported.getAsJsonObject();
                    limits = Optional.of(new SiteLimits(object.get("maxBytes").getAsLong(),
                            object.get("maxPixels").getAsLong()));
                }
            }
        } catch (RuntimeException e) {
            // Not the site's error JSON: fall back on the status below.
        }
        if (message == null) {
            message = "HTTP " + status;
        }
        // With no "error" field, a 502 answering with HTML gives SERVER_ERROR, an empty raw code
        // and the message "HTTP 502"; a 4xx without one gives UNKNOWN.
        if (code == null) {
            ApiErrorCode fallback = status >= 500 ? ApiErrorCode.SERVER_ERROR : ApiErrorCode.UNKNOWN;
            return new ApiError(status, fallback, "", message, limits);
        }
        // An unrecognised code string maps to UNKNOWN, but the raw code keeps what the site sent.
        return new ApiError(status, ApiErrorCode.fromWire(code), code, message, limits);
    }

    private static String string(JsonObject json, String name) {
        JsonElement element = json.get(name);
        // getAsString() throws for an object or array value; inside error() that is caught,
        // elsewhere it fails the future.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /** Collects the settings of an {@link AlaScreenApi}. */
    public static final class Builder {

        private final String baseUrl;
        private String userAgent = "AlaScreen";
        private String source = "unknown";
        private String apiToken;

        private Builder(String baseUrl) {
            // Only one trailing slash is removed, which is enough for request() to join the
            // address and a path starting with "/" cleanly.
            this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        }

        /** The User-Agent header to send. */
        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /** The X-Source tag to send. */
        public Builder source(String source) {
            this.source = source;
            return this;
        }

        /** The account token to send as a Bearer token; null or blank means none. */
        public Builder apiToken(String apiToken) {
            // A blank token becomes null so request() sends no Authorization header at all;
            // anything else is stripped first.
            this.apiToken = apiToken == null || apiToken.isBlank() ? null : apiToken.strip();
            return this;
        }

        /** The client. */
        public AlaScreenApi build() {
            return new AlaScreenApi(this);
        }
    }
}
