// Stand-in for Minecraft 1.20.1's Font: a fixed 6-pixel cell per character; style codes take no room.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public static final int CELL = 6;

    /** width(String) */
    public int m_92895_(String text) {
        if (text == null) return 0;
        // Every character is 6 wide here, unlike the game's font, whose glyphs have their own
        // advances.
        return visible(text).codePointCount(0, visible(text).length()) * CELL;
    }

    /** width(FormattedText) */
    public int m_92852_(Component text) { return m_92895_(text.getString()); }

    /** plainSubstrByWidth: the longest prefix that fits in width */
    public String m_92834_(String text, int width) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String next = out + new String(Character.toChars(cp));
            if (m_92895_(next) > width) break;
            out.setLength(0);
            out.append(next);
            i += Character.charCount(cp);
        }
        return out.toString();
    }

    /** The text without its section-sign style codes. */
    public static String visible(String text) { return text.replaceAll("\u00a7.", ""); }
}
