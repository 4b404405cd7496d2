package com.github.dalvitor.bootstrap;

import com.github.dalvitor.DalviTorResearch;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Pure (non-FML) helpers for the <em>presence check</em> of the 1.7.10 original
 * resource pack.
 *
 * <p>Responsibilities:
 * <ol>
 *   <li>Discover a candidate jar/directory for the original package in the known
 *   non-config/saves directories.</li>
 *   <li>Probe a candidate for the original-pack identity (by SHA declaration and/or an
 *   "autoresearch" mcmod.info / entry name), used both by the fast-path cache and the slow
 *   scan.</li>
 * </ol>
 *
 * <p>Free of {@code sun.*} / JVM-internal classes.
 */
public final class JarInspection {

    private JarInspection() {
    }

    /**
     * Builds a sorted directory signature for the candidate dirs: every top-level
     * {@code *.jar} plus every non-hidden directory carrying the manifest marker (exactly
     * the entries {@link #findInDirs} considers). Reports presence only, never a SHA.
     */
    public static List<String> directorySignature(Path gameDir, List<String> relativeDirs) {
        // Example entry: "mods/a.jar|2048|1000|jar", meaning relative path, byte size, mtime in
        // milliseconds, and type.
        List<String> out = new ArrayList<>();
        for (String rel : relativeDirs) {
            collectCandidates(out, gameDir.resolve(rel), gameDir);
        }
        // Files.list order is unspecified, and CacheEntry.matches compares lists in order, so
        // sorting is required.
        Collections.sort(out);
        return out;
    }

    private static void collectCandidates(List<String> out, Path dir, Path base) {
        // A missing directory adds nothing. An IOException while listing drops the rest of that
        // directory silently.
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> s = Files.list(dir)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                // Locale.ROOT keeps ".JAR" matching regardless of the default locale.
                String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                // NOFOLLOW_LINKS excludes symlinked jars and directories. The same filter as in
                // findInDirs keeps the signature and the scan in agreement.
                boolean isJar = Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) && name.endsWith(".jar");
                // Directories count only if they carry the manifest marker.
                boolean isDir = Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS) && !name.startsWith(".")
                        && Files.isRegularFile(p.resolve(ORIG_MANIFEST_FILE), LinkOption.NOFOLLOW_LINKS);
                if (!isJar && !isDir) continue;
                // A null from a failed stat leaves the entry out. The list then differs from one
                // cached when the stat succeeded.
                String entry = signatureEntry(base, p);
                if (entry != null) out.add(entry);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Signature entry {@code relPath|size|mtime|jar|dir} for one top-level entry. Pure
     * presence info — relative path, size/mtime, type — so any change re-anchors the cache.
     * Returns null on stat failure (skip this round).
     */
    public static String signatureEntry(Path base, Path p) {
        long size, mtime;
        String type;
        try {
            // For a directory, this is the file system's size of the directory itself, so changes
            // inside a marked directory may leave the entry unchanged.
            size = Files.size(p);
            mtime = Files.getLastModifiedTime(p).toMillis();
            // Unlike the callers' checks, this one follows links.
            type = Files.isDirectory(p) ? "dir" : "jar";
        } catch (IOException e) {
            return null;
        }
        p.getFileName().toString();
        // base must be an ancestor of p for the relative path to stay inside the game directory.
        return base.relativize(p).toString().replace('\\', '/')
                + "|" + size + "|" + mtime + "|" + type;
    }

    /** Result of probing one candidate: whether it is the original pack and its version. */
    public record JarProbe(boolean matched, String version) {
        public static JarProbe hit(String version) {
            return new JarProbe(true, version);
        }

        public static JarProbe miss() {
            return MISS;
        }

        private static final JarProbe MISS = new JarProbe(false, "unknown");
    }

    /**
     * Probes a candidate (a {@code *.jar} archive <em>or</em> an already-extracted pack
     * directory) for the original-pack identity. Returns match + version.
     *
     * <p>Directory form: requires {@code .original-resources.json} declaring a 64-hex
     * {@code source_sha256} equal to the expected SHA (if given).
     * <p>Jar form: jars with {@code META-INF/mods.toml} are rejected; otherwise it matches on an
     * "autoresearch" {@code mcmod.info}, an entry whose name contains "autoresearch", or a
     * SHA-256 equal to the expected SHA (if given).
     */
    public static JarProbe probe(Path jar, String expectedSha256) {
        // A null or nonexistent path is a miss. A dangling symlink passes this check but fails
        // both type checks below.
        if (jar == null || !Files.exists(jar, LinkOption.NOFOLLOW_LINKS)) {
            return JarProbe.miss();
        }
        // The directory form is checked first, so a directory whose name ends in .jar still goes
        // through the manifest path.
        if (Files.isDirectory(jar, LinkOption.NOFOLLOW_LINKS)) {
            return probeDirectory(jar, expectedSha256);
        }
        String fname = jar.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS) || !fname.endsWith(".jar")) {
            return JarProbe.miss();
        }
        return probeJar(jar, expectedSha256);
    }

    /** Directory form: identity comes from the manifest's declared source SHA-256. */
    private static JarProbe probeDirectory(Path dir, String expectedSha256) {
        Path manifest = dir.resolve(ORIG_MANIFEST_FILE);
        if (!Files.isRegularFile(manifest, LinkOption.NOFOLLOW_LINKS)) return JarProbe.miss();
        try (Reader r = Files.newBufferedReader(manifest, StandardCharsets.UTF_8)) {
            // Manifests over 4 MiB (4,194,304 bytes) are a miss and are not parsed.
            if (Files.size(manifest) > 4 * 1024 * 1024) return JarProbe.miss();
            JsonElement el = GSON.fromJson(r, JsonElement.class);
            if (el == null || !el.isJsonObject()) return JarProbe.miss();
            JsonObject o = el.getAsJsonObject();
            // The marker must strictly declare the source SHA-256 (64-hex). Absent/garbage → miss.
            if (!o.has("source_sha256")) return JarProbe.miss();
            String sha = o.get("source_sha256").getAsString();
            // Only lower-case hex is accepted here, while the comparison with the expected SHA
            // below ignores case.
            if (!sha.matches("[0-9a-f]{64}")) return JarProbe.miss();
            // With a null expected SHA, any well-formed declaration is accepted.
            if (expectedSha256 != null && !expectedSha256.equalsIgnoreCase(sha)) return JarProbe.miss();
            String version = o.has("version") ? o.get("version").getAsString() : "unknown";
            if (version == null || version.isEmpty()) version = "unknown";
            return JarProbe.hit(version);
        } catch (IOException | JsonSyntaxException | IllegalStateException e) {
            // Unreadable or malformed manifest → miss.
            return JarProbe.miss();
        }
    }

    private static final String ORIG_MANIFEST_FILE = ".original-resources.json";
    private static final Gson GSON = new Gson();

    /**
     * Cheap checks run first. The full-file SHA comes last because hashing reads the whole jar.
     */
    private static JarProbe probeJar(Path jar, String expectedSha256) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            // Modern jar (mods.toml present) → not the legacy pack.
            if (zip.getEntry("META-INF/mods.toml") != null) return JarProbe.miss();
            String version = "unknown";
            ZipEntry mcmod = zip.getEntry("mcmod.info");
            if (mcmod != null) {
                try (InputStream in = zip.getInputStream(mcmod)) {
                    String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    McmodInfo info = parseMcmodInfo(json);
                    if (info.matchesName()) return JarProbe.hit(info.version());
                    // Kept so a later entry-name or SHA hit can still report the mcmod.info
                    // version.
                    version = info.version();
                }
            }
            // Any entry named like the pack counts as a hit; otherwise fall back to the SHA.
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                // Case-insensitive substring match on the full entry path, so
                // "assets/AutoResearch/x.png" counts.
                if (entries.nextElement().getName().toLowerCase(Locale.ROOT).contains("autoresearch")) {
                    return JarProbe.hit(version);
                }
            }
            return expectedSha256 != null && expectedSha256.equalsIgnoreCase(sha256(jar))
                    ? JarProbe.hit(version) : JarProbe.miss();
        } catch (IOException e) {
            // A file that is unreadable or not a zip is a miss.
            return JarProbe.miss();
        }
    }

    private record McmodInfo(boolean matchesName, String version) {
        static final McmodInfo UNKNOWN = new McmodInfo(false, "unknown");
    }

    private static McmodInfo parseMcmodInfo(String json) {
        String lower = json.toLowerCase(Locale.ROOT);
        // The raw-text test also accepts "auto research" with a space. The structured checks below
        // only look for "autoresearch".
        boolean nameLooks = lower.contains("autoresearch") || lower.contains("auto research");
        try {
            var el = GSON.fromJson(json, com.google.gson.JsonElement.class);
            if (el != null && el.isJsonArray()) {
                // In the array form, the first object whose name or modid matches wins. The object
                // form checks name only.
                for (var e : el.getAsJsonArray()) {
                    if (!e.isJsonObject()) continue;
                    JsonObject o = e.getAsJsonObject();
                    String name = stringOf(o, "name");
                    String modid = stringOf(o, "modid");
                    String version = stringOf(o, "version");
                    if ((name != null && name.toLowerCase(Locale.ROOT).contains("autoresearch"))
                            || (modid != null && modid.toLowerCase(Locale.ROOT).contains("autoresearch"))) {
                        return new McmodInfo(true, version == null ? "unknown" : version);
                    }
                }
            }
            if (el != null && el.isJsonObject()) {
                JsonObject o = el.getAsJsonObject();
                String name = stringOf(o, "name");
                if (name != null && name.toLowerCase(Locale.ROOT).contains("autoresearch")) {
                    return new McmodInfo(true, Objects.requireNonNullElse(stringOf(o, "version"), "unknown"));
                }
            }
        } catch (com.google.gson.JsonSyntaxException ignored) {
        }
        // Reached when the JSON is malformed or no structured field matched. The version then
        // comes from a text scan.
        if (nameLooks) return new McmodInfo(true, scanVersionFallback(json));
        return McmodInfo.UNKNOWN;
    }

    private static String stringOf(JsonObject o, String key) {
        com.google.gson.JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static String scanVersionFallback(String json) {
        // 9 is the length of "\"version\"" including its quotes. For "version": "1.2" the result
        // is 1.2.
        int i = json.indexOf("\"version\"");
        if (i < 0) return "unknown";
        int col = json.indexOf(':', i + 9);
        if (col < 0) return "unknown";
        int q1 = json.indexOf('"', col + 1);
        if (q1 < 0) return "unknown";
        int q2 = json.indexOf('"', q1 + 1);
        if (q2 < 0) return "unknown";
        return json.substring(q1 + 1, q2);
    }

    public static String sha256(Path p) {
        try (InputStream in = Files.newInputStream(p)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The 1 MiB (1,048,576 bytes) buffer limits memory use for large jars.
            byte[] buf = new byte[1 << 20];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            // HexFormat.of() produces lower-case hex.
            return HexFormat.of().formatHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            DalviTorResearch.LOGGER.debug("[DalviTor] sha256 of {} failed", p, e);
            // Failures are logged at DEBUG and reported as an empty string, never thrown.
            return "";
        }
    }

    /**
     * Slow-path scan: every top-level {@code *.jar} and manifest-marked directory. Returns the
     * first that {@link #probe} accepts, or empty.
     */
    public static Optional<Path> findInDirs(Path gameDir, List<String> relativeDirs, String expectedSha256) {
        // Directories are walked in the given order and entries in Files.list order, so with
        // several matches the winner is not fixed.
        for (String rel : relativeDirs) {
            Path dir = gameDir.resolve(rel);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.list(dir)) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                    boolean isJar = Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) && name.endsWith(".jar");
                    boolean isDir = Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS) && !name.startsWith(".")
                            && Files.isRegularFile(p.resolve(ORIG_MANIFEST_FILE), LinkOption.NOFOLLOW_LINKS);
                    if (!isJar && !isDir) continue;
                    // The first accepted candidate is returned, and the rest are not probed.
                    if (probe(p, expectedSha256).matched()) return Optional.of(p);
                }
            } catch (IOException ignored) {
            }
        }
        return Optional.empty();
    }
}
