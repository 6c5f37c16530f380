package day.alacraft.alascreen.api;

import java.util.Optional;

/**
 * A refusal, from the site or made locally.
 *
 * @param status  the HTTP status, 0 when refused locally
 * @param code    the known code
 * @param rawCode the code string the site sent
 * @param message readable text
 * @param limits  the limits the site reported with a size refusal
 */
public record ApiError(int status, ApiErrorCode code, String rawCode, String message, Optional<SiteLimits> limits) {
}
