// Stand-in for the game's language table: en_us.json of each loaded namespace, from the classpath.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Language {

    private static final Map<String, String> TABLE = new ConcurrentHashMap<>();

    private Language() {
    }

    /** Adds assets/NAMESPACE/lang/en_us.json from the classpath. */
    public static void load(String namespace) {
        // Only en_us is read here, while the game also lays the selected language over en_us.
        String path = "assets/" + namespace + "/lang/en_us.json";
        try (InputStream in = Language.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                TABLE.putAll(new Gson().<Map<String, String>>fromJson(
                        new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() { }.getType()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + path, e);
        }
    }

    public static String get(String key) {
        return TABLE.getOrDefault(key, key);
    }
}
