// Stand-in for Brigadier: reads words and quoted strings (with \" and \\ escapes) from the command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {

    private final String text;
    private int cursor;

    public StringReader(String text) {
        this.text = text;
    }

    public boolean canRead() {
        return cursor < text.length();
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public char peek() {
        return text.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    /** Up to the next space. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return text.substring(start, cursor);
    }

    /** A quoted string, or a word when it does not start with a quote. */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || (peek() != '"' && peek() != '\'')) {
            return readUnquotedString();
        }
        char quote = text.charAt(cursor++);
        StringBuilder result = new StringBuilder();
        while (canRead()) {
            char c = text.charAt(cursor++);
            if (c == '\\' && canRead() && (peek() == quote || peek() == '\\')) {
                result.append(text.charAt(cursor++));
            } else if (c == '\\') {
                throw new CommandSyntaxException("Invalid escape sequence in quoted string");
            } else if (c == quote) {
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }
}
