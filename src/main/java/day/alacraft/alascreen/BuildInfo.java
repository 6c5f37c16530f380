package day.alacraft.alascreen;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** What the build wrote into alascreen-build.properties. */
public final class BuildInfo {

    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = BuildInfo.class.getResourceAsStream("/alascreen-build.properties")) {
            if (in != null) {
                PROPERTIES.load(in);
            }
        } catch (IOException e) {
            AlaScreen.LOGGER.warn("Could not read the build info ({}).", e.getMessage());
        }
    }

    private BuildInfo() {
    }

    /** The mod's version, as the build set it. */
    public static String version() {
        return PROPERTIES.getProperty("version", "unknown");
    }

    /** Tells the site which client an upload came from. */
    public static String sourceTag() {
        return PROPERTIES.getProperty("source", "minecraft-mod");
    }
}
