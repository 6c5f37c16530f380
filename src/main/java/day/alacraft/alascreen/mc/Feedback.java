/*
 * Turns the result of a site call into one chat Component. failed maps a failure to an error line.
 * uploaded builds the success line, whose click buttons run the copyimage and delete branches of
 * the /alascreen command tree.
 */
package day.alacraft.alascreen.mc;

import day.alacraft.alascreen.AlaScreen;
import day.alacraft.alascreen.UploadService;
import day.alacraft.alascreen.api.ApiError;
import day.alacraft.alascreen.api.ApiException;
import day.alacraft.alascreen.api.SiteLimits;
import day.alacraft.alascreen.api.UploadResult;

import java.io.IOException;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Turns the outcome of a site call into the chat line the player reads. */
public final class Feedback {

    private Feedback() {
    }

    /**
     * Why a call failed: the site's refusal (with the limits, and the shot's size where it
     * matters), the site out of reach, or anything else.
     */
    public static Component failed(Throwable failure, String host, SiteLimits limits, int width, int height) {
        // Every check below tests the result of UploadService.cause, not the failure as given.
        Throwable cause = UploadService.cause(failure);
        if (cause instanceof ApiException refused) {
            ApiError error = refused.error();
            // Limits sent with the refusal take priority. The caller's limits fill the message
            // only when the error carries none.
            SiteLimits reported = error.limits().orElse(limits);
            // A switch expression over the code has no default and must cover every constant. A
            // constant added to the enum will not compile until it gets a line here.
            return switch (error.code()) {
                case FILE_TOO_LARGE -> ChatFormat.error("alascreen.error.file_too_large", ChatFormat.size(reported.maxBytes()));
                // The shot's own width and height are shown beside the site's pixel cap, for
                // example 1280, 720 and 600000.
                case TOO_MANY_PIXELS -> ChatFormat.error("alascreen.error.too_many_pixels", width, height, reported.maxPixels());
                case INVALID_IMAGE -> ChatFormat.error("alascreen.error.invalid_image");
                case INVALID_TOKEN -> ChatFormat.error("alascreen.error.invalid_token");
                case DELETE_DENIED -> ChatFormat.error("alascreen.error.delete_denied");
                case NOT_FOUND -> ChatFormat.error("alascreen.error.not_found");
                case SERVER_ERROR, UNKNOWN -> ChatFormat.error("alascreen.error.site", host, error.status(), error.message());
            };
        }
        if (cause instanceof IOException) {
            AlaScreen.LOGGER.warn("Could not reach {} ({}).", host, cause.toString());
            return ChatFormat.error("alascreen.error.unreachable", host);
        }
        // Any other failure is logged whole at error level. String.valueOf turns a null message
        // into the text "null" rather than throwing.
        AlaScreen.LOGGER.error("The call to {} failed.", host, failure);
        return ChatFormat.error("alascreen.error.unexpected", String.valueOf(cause.getMessage()));
    }

    /** The link with its buttons: open, copy link, copy image (when offered) and delete (with a token). */
    public static Component uploaded(UploadResult result, boolean canCopyImage) {
        MutableComponent line = ChatFormat.info("alascreen.chat.uploaded", result.url())
                .append(ChatFormat.space())
                .append(ChatFormat.urlButton("alascreen.button.open", "alascreen.button.open.hover", result.url()))
                .append(ChatFormat.space())
                .append(ChatFormat.copyButton("alascreen.button.copy_link", "alascreen.button.copy_link.hover", result.url()));
        // This button runs "alascreen copyimage <id>" on click, which is the copyimage branch of
        // CommandTree.
        if (canCopyImage) {
            line.append(ChatFormat.space()).append(ChatFormat.button("alascreen.button.copy_image",
                    "alascreen.button.copy_image.hover", "alascreen copyimage " + result.id()));
        }
        // The delete button appears only with a delete token; a null, empty or whitespace-only
        // token leaves it out.
        if (result.deleteToken() != null && !result.deleteToken().isBlank()) {
            line.append(ChatFormat.space()).append(ChatFormat.button("alascreen.button.delete",
                    "alascreen.button.delete.hover", "alascreen delete " + result.id()));
        }
        return line;
    }
}
