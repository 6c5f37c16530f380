package day.alacraft.alascreen.history;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import day.alacraft.alascreen.AlaScreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The uploads made so far, kept as a JSON array (oldest first) in one file. */
public final class UploadHistory {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    /** Oldest first, newest last. */
    private final List<UploadRecord> records = new ArrayList<>();

    /** A history kept in {@code file}; a missing or unreadable file is an empty history. */
    public UploadHistory(Path file) {
        this.file = file;
        load();
    }

    /** Remembers an upload and saves the file. */
    public synchronized void add(UploadRecord record) {
        records.add(record);
        save();
    }

    /** Up to {@code n} uploads, newest first. */
    public synchronized List<UploadRecord> recent(int n) {
        List<UploadRecord> recent = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0 && recent.size() < n; i--) {
            recent.add(records.get(i));
        }
        return recent;
    }

    /** The newest upload for {@code "last"} (any case), else the upload with this exact id. */
    public synchronized Optional<UploadRecord> find(String idOrLast) {
        if ("last".equalsIgnoreCase(idOrLast)) {
            return records.isEmpty() ? Optional.empty() : Optional.of(records.get(records.size() - 1));
        }
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).id().equals(idOrLast)) {
                return Optional.of(records.get(i));
            }
        }
        return Optional.empty();
    }

    /** Forgets the upload with this id and saves the file; false when there was none. */
    public synchronized boolean remove(String id) {
        boolean removed = records.removeIf(record -> record.id().equals(id));
        if (removed) {
            save();
        }
        return removed;
    }

    private void load() {
        if (!Files.exists(file)) {
            return;
        }
        try {
            List<UploadRecord> loaded = new ArrayList<>();
            for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                JsonObject json = element.getAsJsonObject();
                String uploadedAt = string(json, "uploadedAt");
                loaded.add(new UploadRecord(string(json, "id"), string(json, "url"), string(json, "fileName"),
                        uploadedAt == null ? null : Instant.parse(uploadedAt), string(json, "deleteToken")));
            }
            records.addAll(loaded);
        } catch (IOException | RuntimeException e) {
            AlaScreen.LOGGER.warn("Could not read the upload history {}; starting empty.", file, e);
        }
    }

    private void save() {
        JsonArray array = new JsonArray();
        for (UploadRecord record : records) {
            JsonObject json = new JsonObject();
            json.addProperty("id", record.id());
            json.addProperty("url", record.url());
            json.addProperty("fileName", record.fileName());
            json.addProperty("uploadedAt", record.uploadedAt() == null ? null : record.uploadedAt().toString());
            json.addProperty("deleteToken", record.deleteToken());
            array.add(json);
        }
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(file, GSON.toJson(array));
        } catch (IOException e) {
            AlaScreen.LOGGER.warn("Could not save the upload history {}.", file, e);
        }
    }

    private static String string(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
