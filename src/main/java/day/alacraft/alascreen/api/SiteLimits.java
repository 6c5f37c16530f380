package day.alacraft.alascreen.api;

/** The largest file and the most pixels the image site accepts. */
public record SiteLimits(long maxBytes, long maxPixels) {

    /** The limits assumed until the site has answered. */
    public static final SiteLimits DEFAULTS = new SiteLimits(8L * 1024 * 1024, 16_777_216L);
}
