// Stand-in for Brigadier's ArgumentType: turns one typed word into an argument value.
package com.mojang.brigadier.arguments;

/**
 * Brigadier reads a StringReader and throws on bad input; here null marks a bad word.
 */
public interface ArgumentType<T> {
    /** The value of the word, or null when the word is no value of this type. */
    T parse(String word);
}
