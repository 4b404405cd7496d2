package com.github.dalvitor.bootstrap;

import com.github.dalvitor.DalviTorResearch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraftforge.fml.loading.FMLPaths;

import tc4revival.resources.AddonResourceRequirements;

/**
 * Locates the optional 1.7.10 original resource pack.
 *
 * <p>This class is a read-only availability helper:
 * <ol>
 *   <li>Caches the detection result in {@code config/dalvitor-gate.json}, keyed by the
 *       declared SHA-256 and a signature of the candidate entries, so the next startup
 *       doesn't rescan;</li>
 *   <li>Logs a one-line status (found / not found) at INFO;</li>
 *   <li>Exposes {@link #isAvailable()} for callers to check whether the pack is present.</li>
 * </ol>
 *
 * <p>The cache is strict: it hits only while the declared SHA in its header and every
 * candidate signature still match.
 */
public final class AddonResearchBootstrap {

    private AddonResearchBootstrap() {
    }

    /** Directories scanned for the original pack (not {@code config/} or {@code saves/}). */
    private static final List<String> SEARCH_DIRS = List.of("thaumcraft", "mods");

    /**
     * Target SHA-256 that loadDeclaration copies into declaredSha256. It is written into the cache
     * header and passed to every probe as the expected hash.
     */
    private static final String KNOWN_LEGACY_SHA256 = "a01044c7927225a6932b6623bf23044800f79ed6bb8a3bc72c991d3050a3fe07";
    private static final String KNOWN_LEGACY_MOD_ID = "TCAutoResearchByAuthor";
    private static final String CACHE_FILE = "config/dalvitor-gate.json";

    /** Cached declaration (sha-256) — read once. */
    private static volatile String declaredSha256;
    private static volatile String legacyModId;
    /** Cached verified presence (true/false), or null if unknown. */
    private static volatile Boolean cached;
    /** Non-null once a usable original jar is located. */
    private static volatile Path originalJar;
    /** Reported version of the original jar (best-effort). */
    private static volatile String originalVersion = "unknown";
    /** True once {@link #probeOnce()} has already run in this JVM, so we don't re-log. */
    private static volatile boolean probed;

    /** Loads the declaration if not loaded yet. Idempotent; safe to call multiple times. */
    public static void ensure() {
        // Only the SHA field is tested. loadDeclaration sets both fields together, so a non-null
        // SHA means the mod id is set as well.
        if (declaredSha256 == null) loadDeclaration();
    }

    /**
     * One-time probe of presence. Absence of the original pack is logged at INFO as a plain
     * status line. Safe to call many times; only probes once per JVM.
     */
    public static void probeOnce() {
        // probed is set before compute runs. A probe that throws is therefore not retried, and
        // later calls stay silent.
        if (probed) return;
        probed = true;
        try {
            // compute also fills cached, originalJar and originalVersion as a side effect.
            boolean found = compute();
            if (found) {
                DalviTorResearch.LOGGER.info("[DalviTor] 找到原版资源（可选，仅用于兼容性参考）: {} (version {})",
                        originalJar, originalVersion);
            } else {
                DalviTorResearch.LOGGER.info("[DalviTor] 未找到 1.7.10 原版资源 —— 正常现象，1.0.9 起本模组不依赖它，照常工作");
            }
        } catch (RuntimeException e) {
            // Failures are logged only at DEBUG, so probeOnce never passes a RuntimeException to
            // its caller.
            DalviTorResearch.LOGGER.debug("[DalviTor] 原版资源探测失败（不影响功能）", e);
        }
    }

    /** Whether a usable original pack has been located; computes it on first use. */
    public static boolean isAvailable() {
        // The volatile is read once so the null check and the return see the same value. After
        // compute, cached is non-null on every path that returns.
        Boolean c = cached;
        if (c == null) c = compute();
        return c;
    }

    /**
     * Verifies that the previously detected original jar still exists. If it has been
     * moved/deleted since detection, the cached result and the cache file are invalidated.
     */
    public static boolean verifyStillPresent() {
        Boolean c = cached;
        // A negative or unknown result is never trusted here. It triggers a full compute, so a jar
        // added since then is picked up.
        if (c == null || !c) return compute();
        // With NOFOLLOW_LINKS, a dangling symlink still counts as present.
        if (originalJar != null && !Files.exists(originalJar, LinkOption.NOFOLLOW_LINKS)) {
            // Jar moved/deleted — invalidate cached detection.
            DalviTorResearch.LOGGER.info("[DalviTor] 原版资源已被移走（不影响功能，1.0.9 起不依赖它）: {}", originalJar);
            cached = false;
            originalJar = null;
            // Deleting the file keeps the next startup's fast path from restoring the vanished
            // path.
            deleteCacheQuietly();
        }
        return cached;
    }

    /** The detected original jar path; null if not found. */
    public static Path originalJar() {
        return originalJar;
    }

    /** The original jar's reported version string, best-effort ("unknown" if undetermined). */
    public static String originalVersion() {
        return originalVersion;
    }

    // ---------------------------------------------------------------------

    private static boolean compute() {
        Path gameDir = FMLPaths.GAMEDIR.get();
        // The signature is taken before the cache is read. It is persisted only if the slow scan
        // succeeds.
        List<String> sig = JarInspection.directorySignature(gameDir, SEARCH_DIRS);
        Optional<CacheEntry> hit = readCache();
        // A hit needs the header SHA (checked in readCache) and the exact sorted candidate list.
        // Any jar or marked directory that is added, removed, resized or touched forces a rescan.
        if (hit.isPresent() && hit.get().matches(sig)) {
            // Fast path: the cache header sha and every candidate signature still match.
            originalJar = hit.get().jarPath(gameDir);
            originalVersion = hit.get().version;
            cached = true;
            return true;
        }
        boolean ok = authoritativeScan(gameDir);
        // Only positive results are cached. A miss removes the file so an older positive cannot
        // come back.
        if (ok) writeCache(sig);
        else deleteCacheQuietly();
        return ok;
    }

    /**
     * Slow path. If an installed {@link AddonResourceRequirements} entry declares the legacy
     * mod id, its scan is consulted first; otherwise, or when it reports the resources as
     * missing or fails, {@link JarInspection#findInDirs} decides.
     */
    private static boolean authoritativeScan(Path gameDir) {
        // Only selects which log text is used. It is true when a requirement with the legacy mod
        // id was found but could not confirm a jar.
        boolean fallbackNeeded = false;
        // legacyModId stays null until ensure() has run. In that case declaredSha256 is null too,
        // and probes skip the SHA comparison.
        if (legacyModId != null) {
            try {
                // Only the first requirement carrying the legacy mod id is examined; the loop
                // breaks after it.
                for (AddonResourceRequirements.Requirement r : AddonResourceRequirements.installed()) {
                    if (!legacyModId.equals(r.legacyModId())) continue;
                    AddonResourceRequirements.Scan scan = AddonResourceRequirements.scan(gameDir, List.of(r));
                    // A clean requirement scan is not enough on its own: a path accepted by
                    // findInDirs is still needed to record a jar.
                    if (scan.missing().isEmpty()) {
                        Optional<Path> shaMatch = JarInspection.findInDirs(gameDir, SEARCH_DIRS, declaredSha256);
                        if (shaMatch.isPresent()) {
                            recordFoundJar(shaMatch.get(), "本体判定通过");
                            return true;
                        }
                    }
                    fallbackNeeded = true;
                    DalviTorResearch.LOGGER.debug("[DalviTor] 本体判定原版资源缺失，转兜底文件检测复核: missing={}, warnings={}",
                            scan.missing(), scan.warnings());
                    break;
                }
            } catch (Throwable t) {
                // Requirement check unavailable — fall through to file detection.
                DalviTorResearch.LOGGER.debug("[DalviTor] 本体资源判定不可用，回退到文件检测", t);
            }
        }
        Optional<Path> found = JarInspection.findInDirs(gameDir, SEARCH_DIRS, declaredSha256);
        if (found.isPresent()) {
            recordFoundJar(found.get(), fallbackNeeded ? "兜底复核推翻本体判定" : "纯文件检测命中");
            return true;
        }
        // The negative is stored so isAvailable stops recomputing in this JVM.
        cached = false;
        DalviTorResearch.LOGGER.debug("[DalviTor] 未找到原版资源文件（{}）—— 1.0.9 起不依赖，功能不受影响",
                fallbackNeeded ? "本体判定缺失且兜底未命中" : "本体无此声明且兜底未命中");
        return false;
    }

    private static void recordFoundJar(Path jar, String reason) {
        originalJar = jar;
        // The candidate is probed again only to read its version; the matched flag is ignored.
        originalVersion = JarInspection.probe(jar, declaredSha256).version();
        cached = true;
        DalviTorResearch.LOGGER.info("[DalviTor] 原版资源已就位: {} (version {}, {}, {})",
                jar, originalVersion, Files.isDirectory(jar) ? "目录" : "jar", reason);
    }

    /** Loads the embedded declaration (target SHA-256 and legacy mod id). */
    private static void loadDeclaration() {
        // The declaration is fixed in code; no file is read.
        declaredSha256 = KNOWN_LEGACY_SHA256;
        legacyModId = KNOWN_LEGACY_MOD_ID;
    }

    private static Optional<CacheEntry> readCache() {
        Path f = FMLPaths.GAMEDIR.get().resolve(CACHE_FILE);
        if (!Files.isRegularFile(f)) return Optional.empty();
        try {
            List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
            // Line one must be the sha256= header. The other lines may come in any order, and
            // unknown keys are ignored.
            if (lines.isEmpty() || !lines.get(0).startsWith("sha256=")) return Optional.empty();
            // Must match the declared target; a cache written for another sha is rejected.
            if (declaredSha256 != null && !lines.get(0).substring("sha256=".length()).equals(declaredSha256)) {
                return Optional.empty();
            }
            List<String> sig = new ArrayList<>();
            String jar = null, ver = "unknown";
            for (int i = 1; i < lines.size(); i++) {
                String l = lines.get(i);
                if (l.startsWith("jar=")) jar = l.substring("jar=".length());
                else if (l.startsWith("version=")) ver = l.substring("version=".length());
                else if (l.startsWith("file=")) sig.add(l.substring("file=".length()));
            }
            // jar stays null when no jar= line exists, and jarPath then yields null.
            return Optional.of(new CacheEntry(sig, jar, ver));
        } catch (IOException e) {
            DalviTorResearch.LOGGER.debug("[DalviTor] 读入门禁缓存失败", e);
            return Optional.empty();
        }
    }

    /**
     * Despite the .json name, the format is plain key=value lines. It is written to a .tmp sibling
     * and moved into place, so a reader never sees half a file.
     */
    private static void writeCache(List<String> signature) {
        Path f = FMLPaths.GAMEDIR.get().resolve(CACHE_FILE);
        try {
            Files.createDirectories(f.getParent());
            StringBuilder sb = new StringBuilder();
            sb.append("sha256=").append(declaredSha256 == null ? "" : declaredSha256).append('\n');
            // The path is stored relative to the game directory with forward slashes, e.g.
            // <gameDir>/mods/a.jar becomes "mods/a.jar".
            sb.append("jar=").append(originalJar == null ? "" : FMLPaths.GAMEDIR.get().relativize(originalJar).toString().replace('\\', '/')).append('\n');
            sb.append("version=").append(originalVersion).append('\n');
            for (String s : signature) sb.append("file=").append(s).append('\n');
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.write(tmp, sb.toString().getBytes(StandardCharsets.UTF_8));
            try {
                // If the file system rejects ATOMIC_MOVE with an IOException, a plain replacing
                // move is tried instead.
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // A failed write only loses the fast path on the next startup.
            DalviTorResearch.LOGGER.warn("[DalviTor] 写入门禁缓存失败（不影响功能，仅损失加速）", e);
        }
    }

    private static void deleteCacheQuietly() {
        try {
            Files.deleteIfExists(FMLPaths.GAMEDIR.get().resolve(CACHE_FILE));
        } catch (IOException ignored) {
        }
    }

    private record CacheEntry(List<String> signature, String jarRel, String version) {
        boolean matches(List<String> sig) {
            // Ordered list equality. Both sides come from the sorted output of directorySignature.
            return this.signature.equals(sig);
        }
        Path jarPath(Path gameDir) {
            return jarRel == null || jarRel.isEmpty() ? null : gameDir.resolve(jarRel);
        }
    }
}
