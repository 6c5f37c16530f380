package day.alacraft.alascreen.api;

/** What the site answers to an upload: the image's id, its link and the token that deletes it. */
public record UploadResult(String id, String url, String deleteToken) {
}
