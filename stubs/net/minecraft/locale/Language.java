// Stand-in for Minecraft 1.20.1's Language table: the en_us lang files of the loaded mods, read from the classpath.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    /** Namespaces whose assets/<ns>/lang/en_us.json are read: the mod, its host mod and the game. */
    private static final String[] NAMESPACES = {"minecraft", "thaumcraft", "dalvitor"};
    private static final Map<String, String> TABLE = load();

    private Language() {}

    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        for (String ns : NAMESPACES) {
            try {
                // Only these namespaces' en_us files on the classpath are read, unlike the game,
                // which reads every namespace's file for the selected language from the resource
                // packs.
                Enumeration<URL> urls = Language.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        Map<String, String> m = new Gson().fromJson(r, new TypeToken<Map<String, String>>() {}.getType());
                        if (m != null) table.putAll(m);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read lang files of " + ns, e);
            }
        }
        return table;
    }

    public static boolean has(String key) { return TABLE.containsKey(key); }

    /** The translation, or the key itself when no lang file has it. */
    public static String get(String key) { return TABLE.getOrDefault(key, key); }
}
