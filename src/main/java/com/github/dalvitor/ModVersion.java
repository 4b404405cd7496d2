/*
 * Loads a version string and an optional tagline once, in the static initializer, from a classpath
 * properties resource, and returns them alone or combined for display.
 */
package com.github.dalvitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 模组版本：运行时从资源 {@code dalvitor-version.properties} 读出
 * （{@code version} 与可选 {@code tagline}）；读取失败则为 {@code unknown}。
 */
public final class ModVersion {
    private static final String RESOURCE = "/dalvitor-version.properties";
    private static final String UNKNOWN = "unknown";

    private static final String VERSION;
    /** 可选副标题；空串表示无副标题。 */
    private static final String TAGLINE;

    static {
        // These defaults stay unless the resource exists and holds values: a missing resource
        // (null stream) or an IOException leaves "unknown" and an empty tagline.
        String v = UNKNOWN;
        String t = "";
        try (InputStream in = ModVersion.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                String loaded = p.getProperty("version");
                // A blank version also keeps "unknown". Values are trimmed, so a tagline made only
                // of spaces becomes empty.
                if (loaded != null && !loaded.isBlank()) v = loaded.trim();
                String loadedTag = p.getProperty("tagline");
                if (loadedTag != null) t = loadedTag.trim();
            }
        } catch (IOException e) {
            // 资源读取失败不影响运行（仅显示 unknown）；不向上抛。
        }
        VERSION = v;
        TAGLINE = t;
    }

    private ModVersion() {}

    /** 裸版本号。 */
    public static String version() {
        return VERSION;
    }

    /** 可选副标题。 */
    public static String tagline() {
        return TAGLINE;
    }

    /** 版本号 + 副标题的组合显示。 */
    public static String display() {
        // An empty tagline shows just the version; otherwise one space joins the two, so version v
        // with tagline t gives "v t".
        return TAGLINE.isEmpty() ? VERSION : VERSION + " " + TAGLINE;
    }
}
