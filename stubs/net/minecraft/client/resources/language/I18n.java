// Stand-in for Minecraft 1.20.1's client I18n: translates through the lang files and formats with String.format.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {}

    /** get */
    public static String m_118938_(String key, Object... args) {
        String pattern = Language.get(key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }

    /** exists */
    public static boolean m_118936_(String key) { return Language.has(key); }
}
