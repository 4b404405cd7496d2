// Stand-in for Minecraft 1.20.1's chat Component: literal, translatable and empty text with appended siblings.
package net.minecraft.network.chat;

public interface Component {

    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); }

    /** translatable */
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); }

    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); }

    /** empty */
    static MutableComponent m_237119_() { return m_237113_(""); }

    /** copy */
    MutableComponent m_6881_();

    /** The text as shown, translated, arguments filled in, style codes kept. */
    String getString();
}
