/*
 * Breaks text into lines no wider than a limit, measuring each character with a caller-supplied
 * function, so text without spaces still wraps. While wrapping, an opening bracket is never left
 * at a line end. fixLineStarts is a separate pass that moves closing punctuation from the start of
 * a line onto the previous one.
 */
package com.github.dalvitor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

public final class TextWrap {

    private TextWrap() {
    }

    private static final String NO_LINE_START = "，。、；：！？）】》」』%…·";
    private static final String NO_LINE_END = "（【《「『";

    public static List<String> wrap(String text, int maxWidth, ToIntFunction<String> widthOf) {
        List<String> out = new ArrayList<>();
        // Null, empty text or a limit of zero or less gives an empty list.
        if (text == null || text.isEmpty() || maxWidth <= 0) return out;
        StringBuilder line = new StringBuilder();
        int lineWidth = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            int charCount = Character.charCount(cp);
            String ch = text.substring(i, i + charCount);
            i += charCount;
            // Every whitespace character becomes one space, and any whitespace at the start of a
            // line is dropped.
            if (ch.isBlank()) {
                if (lineWidth > 0) {
                    line.append(' ');
                    lineWidth += widthOf.applyAsInt(" ");
                }
                continue;
            }
            int chWidth = widthOf.applyAsInt(ch);
            // Breaks only when the line already holds something, so a character wider than the
            // limit still gets a line of its own.
            if (lineWidth > 0 && lineWidth + chWidth > maxWidth) {
                String current = trimTrailingSpace(line.toString());
                out.add(current);
                // An opening bracket must not end a line: carry it over to the next one
                if (!current.isEmpty() && NO_LINE_END.indexOf(current.charAt(current.length() - 1)) >= 0) {
                    out.set(out.size() - 1, current.substring(0, current.length() - 1));
                    line.setLength(0);
                    line.append(current.charAt(current.length() - 1));
                    // The carried bracket's width starts the new line's width.
                    lineWidth = widthOf.applyAsInt(current.substring(current.length() - 1));
                } else {
                    line.setLength(0);
                    lineWidth = 0;
                }
            }
            line.append(ch);
            lineWidth += chWidth;
        }
        // Whatever is left becomes the last line unless it is only spaces.
        if (lineWidth > 0) {
            String last = trimTrailingSpace(line.toString());
            if (!last.isEmpty()) out.add(last);
        }
        return out;
    }

    private static String trimTrailingSpace(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ') end--;
        return s.substring(0, end);
    }

    /**
     * Changes the list in place, so it must be mutable; for example, ["好的", "。"] becomes ["好的。"],
     * and no width check is done here.
     */
    public static void fixLineStarts(List<String> lines) {
        for (int i = 1; i < lines.size(); i++) {
            String cur = lines.get(i);
            if (cur.isEmpty()) continue;
            if (NO_LINE_START.indexOf(cur.charAt(0)) >= 0) {
                String prev = lines.get(i - 1);
                if (!prev.isEmpty()) {
                    lines.set(i - 1, prev + cur.charAt(0));
                    // A line left empty is dropped, so no blank line stays behind.
                    if (cur.length() == 1) lines.remove(i--);
                    else lines.set(i, cur.substring(1));
                }
            }
        }
    }
}
