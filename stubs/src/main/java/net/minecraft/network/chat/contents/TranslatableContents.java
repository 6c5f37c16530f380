// Stand-in: a translation key and its arguments, resolved through the language table.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public record TranslatableContents(String key, Object[] args) implements ComponentContents {

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String text() {
        Object[] plain = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray();
        try {
            // String.format accepts specifiers such as %d here, which the game's own parser
            // rejects.
            return String.format(Locale.ROOT, Language.get(key), plain);
        } catch (IllegalFormatException e) {
            return Language.get(key);
        }
    }
}
