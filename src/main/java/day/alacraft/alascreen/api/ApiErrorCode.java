package day.alacraft.alascreen.api;

/** The refusal codes the image site answers with, each with its name on the wire. */
public enum ApiErrorCode {
    FILE_TOO_LARGE("file_too_large"),
    TOO_MANY_PIXELS("too_many_pixels"),
    INVALID_IMAGE("invalid_image"),
    INVALID_TOKEN("invalid_token"),
    DELETE_DENIED("delete_denied"),
    NOT_FOUND("not_found"),
    SERVER_ERROR("server_error"),
    UNKNOWN("unknown");

    private final String wireName;

    ApiErrorCode(String wireName) {
        this.wireName = wireName;
    }

    /** The code as the site writes it. */
    public String wireName() {
        return wireName;
    }

    /** The code with this wire name; {@link #UNKNOWN} for null or an unrecognised name. */
    public static ApiErrorCode fromWire(String wireName) {
        if (wireName != null) {
            for (ApiErrorCode code : values()) {
                if (code.wireName.equals(wireName)) {
                    return code;
                }
            }
        }
        return UNKNOWN;
    }
}
