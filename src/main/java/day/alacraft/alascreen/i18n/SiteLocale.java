package day.alacraft.alascreen.i18n;

import java.util.Locale;

/** Turns the game's language codes into the language tags the site understands. */
public final class SiteLocale {

    private SiteLocale() {
    }

    /** {@code en_us} becomes {@code en-US}, {@code eo} stays {@code eo}; null or blank gives {@code en}. */
    public static String of(String languageCode) {
        if (languageCode == null || languageCode.isBlank()) {
            return "en";
        }
        String[] parts = languageCode.strip().split("[_-]", 2);
        String language = parts[0].toLowerCase(Locale.ROOT);
        if (parts.length < 2 || parts[1].isBlank()) {
            return language;
        }
        return language + "-" + parts[1].toUpperCase(Locale.ROOT);
    }
}
