package day.alacraft.alascreen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The player's settings, kept as JSON in config/alascreen.json. */
public final class Config {

    /** The site the mod shares to when {@link #apiBaseUrl} is blank. */
    public static final String DEFAULT_API_BASE_URL = "https://screen.alacraft.day";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Offer the share toast after the game's own screenshot key. */
    public boolean toastAfterCapture = true;
    /** Keep a file in screenshots/ for every capture the share key takes. */
    public boolean saveLocalCopy = false;
    /** Show the confirm screen before anything is sent. */
    public boolean confirmBeforeUpload = true;
    /** Keep the uploads in config/alascreen/history.json. */
    public boolean persistHistory = true;
    /** Put the link on the clipboard after an upload. */
    public boolean copyLinkToClipboard = true;
    /** Optional token that ties uploads to an account on the site. */
    public String apiToken = "";
    /** The site's address; blank means {@link #DEFAULT_API_BASE_URL}. */
    public String apiBaseUrl = "";

    /** Reads the file, or writes one with the defaults when it is missing or unreadable. */
    public static Config load(Path file) {
        if (Files.isRegularFile(file)) {
            try {
                Config config = GSON.fromJson(Files.readString(file), Config.class);
                if (config != null) {
                    return config;
                }
            } catch (IOException | JsonParseException e) {
                AlaScreen.LOGGER.warn("Could not read {} ({}); using the defaults.", file, e.getMessage());
                return new Config();
            }
        }
        Config config = new Config();
        try {
            config.save(file);
        } catch (IOException e) {
            AlaScreen.LOGGER.warn("Could not write {} ({}).", file, e.getMessage());
        }
        return config;
    }

    public void save(Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, GSON.toJson(this));
    }

    /** The site address in use, without a trailing slash. */
    public String effectiveApiBaseUrl() {
        String url = apiBaseUrl == null || apiBaseUrl.isBlank() ? DEFAULT_API_BASE_URL : apiBaseUrl.strip();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
