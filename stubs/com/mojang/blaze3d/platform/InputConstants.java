// Stand-in for blaze3d's InputConstants: key types and keys.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public static final class Key {
        private final Type type;
        private final int value;

        /**
         * Takes no name, unlike Minecraft's Key, which is built with a name alongside its type and
         * value.
         */
        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        /** getType */
        public Type m_84868_() { return type; }

        /** getValue */
        public int m_84873_() { return value; }
    }
}
