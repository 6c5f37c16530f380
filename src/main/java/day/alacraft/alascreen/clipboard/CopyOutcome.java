package day.alacraft.alascreen.clipboard;

/** How putting a picture on the system clipboard went, with the chat message for it. */
public enum CopyOutcome {
    COPIED("alascreen.chat.image_copied"),
    FILE_MISSING("alascreen.error.copy_file_missing"),
    FAILED("alascreen.error.copy_failed"),
    NO_CLIPBOARD("alascreen.error.copy_unsupported");

    private final String messageKey;

    CopyOutcome(String messageKey) {
        this.messageKey = messageKey;
    }

    public String messageKey() {
        return messageKey;
    }

    public boolean succeeded() {
        return this == COPIED;
    }
}
