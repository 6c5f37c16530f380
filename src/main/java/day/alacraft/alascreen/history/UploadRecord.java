package day.alacraft.alascreen.history;

import java.time.Instant;

/** One upload remembered in the history. */
public record UploadRecord(String id, String url, String fileName, Instant uploadedAt, String deleteToken) {

    /** Whether the record has a delete token. */
    public boolean hasToken() {
        return deleteToken != null && !deleteToken.isBlank();
    }
}
