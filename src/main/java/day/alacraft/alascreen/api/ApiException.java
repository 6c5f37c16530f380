package day.alacraft.alascreen.api;

/** Thrown, or used to fail a future, when the site (or a local check) refuses a request. */
public final class ApiException extends RuntimeException {

    private final ApiError error;

    /** An exception carrying the refusal; its message is the refusal's message. */
    public ApiException(ApiError error) {
        super(error.message());
        this.error = error;
    }

    /** The refusal. */
    public ApiError error() {
        return error;
    }
}
