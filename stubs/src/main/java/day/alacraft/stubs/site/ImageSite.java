// Stand-in: a small working replacement for the mod's image site, serving the same API on 127.0.0.1.
package day.alacraft.stubs.site;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A small image site: limits, PNG uploads, image links and deletes, stored in a directory. */
public final class ImageSite {

    private static final Gson GSON = new Gson();
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private static final Pattern IMAGE_PATH = Pattern.compile("/i/([A-Za-z0-9_-]{8})\\.png");
    private static final Pattern DELETE_PATH = Pattern.compile("/api/images/([A-Za-z0-9_-]+)");

    private final HttpServer server;
    private final long maxBytes;
    private final long maxPixels;
    private final Path dataDir;
    private final Set<String> tokens;
    private final SecureRandom random = new SecureRandom();

    private ImageSite(HttpServer server, long maxBytes, long maxPixels, Path dataDir, Set<String> tokens) {
        this.server = server;
        this.maxBytes = maxBytes;
        this.maxPixels = maxPixels;
        this.dataDir = dataDir;
        this.tokens = Set.copyOf(tokens);
    }

    /** Runs the site: {@code --port N --max-bytes N --max-pixels N --data DIR --token T...}. */
    public static void main(String[] args) throws IOException {
        int port = 0;
        long maxBytes = 8L * 1024 * 1024;
        long maxPixels = 16_777_216L;
        Path dataDir = null;
        Set<String> tokens = new HashSet<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--max-bytes" -> maxBytes = Long.parseLong(args[++i]);
                case "--max-pixels" -> maxPixels = Long.parseLong(args[++i]);
                case "--data" -> dataDir = Path.of(args[++i]);
                case "--token" -> tokens.add(args[++i]);
                default -> throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }
        ImageSite site = start(port, maxBytes, maxPixels, dataDir, tokens);
        System.out.println("Image site listening on " + site.baseUrl());
    }

    /** Starts a site on 127.0.0.1 ({@code port} 0 = any free port); a null {@code dataDir} is a temp dir. */
    public static ImageSite start(int port, long maxBytes, long maxPixels, Path dataDir, Set<String> tokens)
            throws IOException {
        Path dir = dataDir == null ? Files.createTempDirectory("image-site") : dataDir;
        Files.createDirectories(dir);
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        ImageSite site = new ImageSite(server, maxBytes, maxPixels, dir, tokens);
        server.createContext("/", site::handle);
        server.start();
        return site;
    }

    /** The port the site listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** {@code http://127.0.0.1:<port>}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Stops the site at once. */
    public void stop() {
        server.stop(0);
    }

    /**
     * Never answers with server_error, a code the mod's ApiErrorCode expects from the site. An
     * IOException or runtime failure in here is not caught. It leaves the handler after the
     * try-with-resources has closed the exchange.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && !(authorization.startsWith("Bearer ")
                    && tokens.contains(authorization.substring("Bearer ".length()).strip()))) {
                error(exchange, 401, "invalid_token", "The API token is not valid.", false);
                return;
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Matcher image = IMAGE_PATH.matcher(path);
            Matcher delete = DELETE_PATH.matcher(path);
            if (method.equals("GET") && path.equals("/api/limits")) {
                JsonObject json = new JsonObject();
                json.addProperty("maxBytes", maxBytes);
                json.addProperty("maxPixels", maxPixels);
                json(exchange, 200, json);
            } else if (method.equals("POST") && path.equals("/api/upload")) {
                upload(exchange, body);
            } else if (method.equals("GET") && image.matches()) {
                Path file = dataDir.resolve(image.group(1) + ".png");
                if (!Files.isRegularFile(file)) {
                    error(exchange, 404, "not_found", "No such image.", false);
                    return;
                }
                byte[] png = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(png);
                }
            } else if (method.equals("DELETE") && delete.matches()) {
                delete(exchange, delete.group(1));
            } else {
                error(exchange, 404, "not_found", "Nothing here.", false);
            }
        }
    }

    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        if (maxBytes > 0 && body.length > maxBytes) {
            error(exchange, 413, "file_too_large", "The file is larger than " + maxBytes + " bytes.", true);
            return;
        }
        BufferedImage image = null;
        if (body.length >= PNG_SIGNATURE.length
                && Arrays.equals(Arrays.copyOf(body, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
            try {
                image = ImageIO.read(new ByteArrayInputStream(body));
            } catch (IOException | RuntimeException e) {
                image = null;
            }
        }
        if (image == null) {
            error(exchange, 415, "invalid_image", "The body is not a readable PNG image.", false);
            return;
        }
        if (maxPixels > 0 && (long) image.getWidth() * image.getHeight() > maxPixels) {
            error(exchange, 413, "too_many_pixels", "The image has more than " + maxPixels + " pixels.", true);
            return;
        }
        String id;
        synchronized (this) {
            do {
                id = randomString(8);
            } while (Files.exists(dataDir.resolve(id + ".png")));
            Files.write(dataDir.resolve(id + ".png"), body);
        }
        String deleteToken = randomString(32);
        Files.writeString(dataDir.resolve(id + ".token"), deleteToken);
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("url", baseUrl() + "/i/" + id + ".png");
        json.addProperty("deleteToken", deleteToken);
        json(exchange, 201, json);
    }

    private void delete(HttpExchange exchange, String id) throws IOException {
        Path png = dataDir.resolve(id + ".png");
        Path tokenFile = dataDir.resolve(id + ".token");
        if (!Files.isRegularFile(png)) {
            error(exchange, 404, "not_found", "No such image.", false);
            return;
        }
        String given = exchange.getRequestHeaders().getFirst("X-Delete-Token");
        String expected = Files.isRegularFile(tokenFile) ? Files.readString(tokenFile) : null;
        if (given == null || !given.equals(expected)) {
            error(exchange, 403, "delete_denied", "The delete token does not match.", false);
            return;
        }
        Files.deleteIfExists(png);
        Files.deleteIfExists(tokenFile);
        exchange.sendResponseHeaders(204, -1);
    }

    private String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return builder.toString();
    }

    private void error(HttpExchange exchange, int status, String code, String message, boolean withLimits)
            throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("error", code);
        json.addProperty("message", message);
        if (withLimits) {
            JsonObject limits = new JsonObject();
            limits.addProperty("maxBytes", maxBytes);
            limits.addProperty("maxPixels", maxPixels);
            json.add("limits", limits);
        }
        json(exchange, status, json);
    }

    private static void json(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
