/*
 * Holds the server's tunable settings as one shared object that Gson fills from
 * config/dalvitor.json, repairs and swaps in whole. Both load() and reload() read the file,
 * replace null sections through fillMissing, clamp values through sanitize, then push
 * serverMode/serverGoal into DalviTorResearch. reload() keeps the old object when reading fails,
 * and it calls SolveScheduler and AutoResearchService only for values that changed.
 * setServerMode/setServerGoal edit the current object in place and save it. Every write goes to a
 * temp file that is then moved over the target.
 */
package com.github.dalvitor.config;

import com.github.dalvitor.AutoResearchService;
import com.github.dalvitor.DalviTorResearch;
import com.github.dalvitor.service.SolveScheduler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * DalviTor 的服务端可调参数，保存在 {@code config/dalvitor.json}。
 *
 * <ul>
 *   <li><b>budget</b>：各档搜索预算、重试次数、扩展上限与候选上限。</li>
 *   <li><b>concurrency</b>：解算线程数、是否并行赛跑。</li>
 *   <li><b>cache</b>：每玩家缓存容量、启停。</li>
 *   <li><b>execution</b>：进度提示延迟、每步重试上限、轨迹记录。</li>
 *   <li><b>diagnostics</b>：失败详情开关。</li>
 *   <li><b>serverMode / serverGoal</b>：服务端默认档位与目标，经
 *       {@link DalviTorResearch#mode(SolveMode)} / {@link DalviTorResearch#goal(SolveGoal)} 生效。</li>
 *   <li><b>researchGate</b>：研究门禁。</li>
 * </ul>
 *
 * <p><b>格式</b>：JSON；解析用 Gson，读取或解析失败时回退默认值并警告。</p>
 */
public final class Tc4Config {
    private static final String FILE = "dalvitor.json";
    /**
     * Pretty printing keeps the generated template and the saved file readable for hand editing;
     * the same Gson instance produces both save() output and toString().
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Each section defaults to a fresh object, but the JSON can still hold an explicit null for a
     * section, and fillMissing undoes that after parsing.
     */
    @SerializedName("budget")        public Budget budget = new Budget();
    @SerializedName("concurrency")   public Concurrency concurrency = new Concurrency();
    @SerializedName("cache")         public Cache cache = new Cache();
    @SerializedName("execution")     public Execution execution = new Execution();
    @SerializedName("diagnostics")   public Diagnostics diagnostics = new Diagnostics();
    /**
     * Stored as the id string, not the enum; sanitize and applyServerMode map it back through
     * SolveMode.byId.
     */
    @SerializedName("serverMode")    public String serverMode = SolveMode.DEFAULT.id();
    @SerializedName("serverGoal")    public String serverGoal = SolveGoal.DEFAULT.id();

    /**
     * 研究门禁配置。
     *
     * <ul>
     *   <li>{@link GateConfig#requireAny}：门禁研究名单。</li>
     *   <li>{@link GateConfig#allowWhenEmpty}：名单为空时是否放行。</li>
     *   <li>{@link GateConfig#allowReadOnly}：只读功能是否放行。</li>
     * </ul>
     */
    @SerializedName("researchGate")  public GateConfig researchGate = new GateConfig();

    /** 研究门禁名单；门禁配置缺失时为 null。 */
    public List<String> gateRequiredAny() { return researchGate == null ? null : researchGate.requireAny; }

    /** 名单为空时是否放行；门禁配置缺失时视为放行。 */
    public boolean gateAllowWhenEmpty() { return researchGate == null || researchGate.allowWhenEmpty; }

    private Tc4Config() {}

    /**
     * volatile so that an object swapped in by load() or reload() on one thread is seen by get()
     * callers on others; it starts with defaults, so get() returns a usable object before load()
     * runs.
     */
    private static volatile Tc4Config instance = new Tc4Config();

    public static Tc4Config get() { return instance; }

    private static Path path() { return FMLPaths.CONFIGDIR.get().resolve(FILE); }

    /** 读取配置（不存在则生成模板），并把 {@link #serverMode}/{@link #serverGoal} 应用为服务端默认值。 */
    public static void load() {
        instance = read();
        // Applied after the swap, so DalviTorResearch receives the mode and goal of the object
        // that get() now returns.
        applyServerMode(instance);
    }

    /** 把配置中的默认模式/目标应用到服务端。 */
    public static void applyServerMode(Tc4Config cfg) {
        // A null config leaves the current server mode and goal as they are.
        if (cfg == null) return;
        DalviTorResearch.mode(SolveMode.byId(cfg.serverMode));
        DalviTorResearch.goal(SolveGoal.byId(cfg.serverGoal));
    }

    /** 写入 serverMode，立即切换服务端默认模式并保存。 */
    public static void setServerMode(SolveMode mode) {
        // A null argument falls back to DEFAULT, so the stored id and the live mode stay in step.
        SolveMode m = mode == null ? SolveMode.DEFAULT : mode;
        instance.serverMode = m.id();
        DalviTorResearch.mode(m);
        // save writes the whole current instance, so any other in-memory edits to it are persisted
        // at the same time.
        save();
    }

    /** 写入 serverGoal，立即切换服务端默认目标并保存。 */
    public static void setServerGoal(SolveGoal goal) {
        SolveGoal g = goal == null ? SolveGoal.DEFAULT : goal;
        instance.serverGoal = g.id();
        DalviTorResearch.goal(g);
        save();
    }

    /** 读取文件，失败/缺失时返回新默认实例（缺失时并尝试写出模板）。 */
    public static Tc4Config read() {
        Path p = path();
        // A missing file is not treated as an error: defaults are returned and a template is
        // written, and a failed template write is only logged inside writeTemplate.
        if (!Files.isRegularFile(p)) {
            DalviTorResearch.LOGGER.info("[DalviTor] 未找到配置文件，使用默认值（首次运行会自动生成）");
            Tc4Config fresh = new Tc4Config();
            writeTemplate(fresh);
            return fresh;
        }
        try {
            String json = Files.readString(p, StandardCharsets.UTF_8);
            Tc4Config cfg = GSON.fromJson(json, Tc4Config.class);
            // Gson returns null for empty content, and that case is handled like a malformed file.
            if (cfg == null) {
                DalviTorResearch.LOGGER.warn("[DalviTor] 配置文件为空或格式错误，使用默认值");
                return new Tc4Config();
            }
            // fillMissing must run before sanitize, because sanitize dereferences every section; a
            // null section would throw, and the catch below would then discard the whole file.
            fillMissing(cfg);
            cfg.sanitize();
            DalviTorResearch.LOGGER.info("[DalviTor] 配置已加载：{}", p);
            return cfg;
        } catch (IOException | RuntimeException e) {
            DalviTorResearch.LOGGER.warn("[DalviTor] 读取配置失败（{}），使用默认值：{}", p, e.toString());
            return new Tc4Config();
        }
    }

    /**
     * 运行时重载：重新读取配置，成功时替换 {@link #instance}，并按变化重调解算池
     * （{@link SolveScheduler#retunePool(int)}）、应用缓存容量
     * （{@link AutoResearchService#applyCacheCapacity(int)}），再应用 {@link #serverMode}/{@link #serverGoal}。
     *
     * <p>读取/解析失败时保留原配置。</p>
     *
     * @return true 若读取成功且实例已切换；false 表示读取失败。
     */
    public static boolean reload() {
        // Captured before the swap so that applyRuntimeHooks can compare thread count and cache
        // capacity against the previous values.
        Tc4Config before = instance;
        Tc4Config fresh = readStrict();
        // Unlike read(), a failed reload leaves instance, the solver pool and the cache capacity
        // untouched.
        if (fresh == null) {
            DalviTorResearch.LOGGER.warn("[DalviTor] 配置重载失败，继续沿用上一份配置");
            return false;
        }
        instance = fresh;
        applyRuntimeHooks(before, fresh);
        applyServerMode(fresh);
        return true;
    }

    /** 同 {@link #read()}，但读取或解析失败时返回 null。 */
    private static Tc4Config readStrict() {
        Path p = path();
        // A missing file still counts as success: defaults are returned, so reloading after the
        // file is deleted resets every setting.
        if (!Files.isRegularFile(p)) {
            writeTemplate(new Tc4Config());
            return new Tc4Config();
        }
        try {
            String json = Files.readString(p, StandardCharsets.UTF_8);
            Tc4Config cfg = GSON.fromJson(json, Tc4Config.class);
            // Empty content gives null here, and reload() treats that as a failure.
            if (cfg == null) return null;
            fillMissing(cfg);
            cfg.sanitize();
            return cfg;
        } catch (IOException | RuntimeException e) {
            DalviTorResearch.LOGGER.warn("[DalviTor] 读取配置失败：{}", e.toString());
            return null;
        }
    }

    /** JSON 缺键时为各段补默认值。 */
    private static void fillMissing(Tc4Config cfg) {
        if (cfg.budget == null) cfg.budget = new Budget();
        if (cfg.concurrency == null) cfg.concurrency = new Concurrency();
        if (cfg.cache == null) cfg.cache = new Cache();
        if (cfg.execution == null) cfg.execution = new Execution();
        if (cfg.diagnostics == null) cfg.diagnostics = new Diagnostics();
        if (cfg.researchGate == null) cfg.researchGate = new GateConfig();
    }

    /** 配置切换后联动：线程数变化时重调解算池，缓存容量变化时应用新容量。 */
    private static void applyRuntimeHooks(Tc4Config before, Tc4Config after) {
        int threads = after.concurrency.solverThreads;
        // Example: solverThreads 0 before and 4 after calls retunePool(4); an unchanged value
        // skips the call, so reloading an unedited file does not retune the pool.
        if (before == null || before.concurrency.solverThreads != threads) {
            SolveScheduler.retunePool(threads);
        }
        int cap = after.cacheCapacity();
        // Both values are compared after sanitize, so a file value of 1000 against a previous 256
        // compares as 256 to 256 and applies nothing.
        if (before == null || before.cacheCapacity() != cap) {
            AutoResearchService.applyCacheCapacity(cap);
        }
    }

    /** 把越界的值约束回安全区间。 */
    private void sanitize() {
        // Each clamp returns max(lo, min(hi, v)): flashMs 0 becomes 1, and flashMs 90000 becomes
        // 60000.
        budget.flashMs        = clamp(budget.flashMs, 1, 60_000);
        budget.proMs          = clamp(budget.proMs, 1, 60_000);
        budget.maxMs          = clamp(budget.maxMs, 1, 120_000);
        budget.ultraMs        = clamp(budget.ultraMs, 1, 120_000);
        budget.ultraProRetries = clamp(budget.ultraProRetries, 0, 1_000);
        budget.proRetries     = clamp(budget.proRetries, 0, 10_000);
        budget.maxExpansions  = clamp(budget.maxExpansions, 1_000, 100_000_000);
        budget.candidateLimit = clamp(budget.candidateLimit, 1, 4_096);
        budget.adaptiveScaleMin = clamp(budget.adaptiveScaleMin, 0.05, 10.0);
        // The lower bound is the already clamped minimum, so max never ends below min: min 3.0
        // with max 1.0 gives max 3.0. min is capped at 10.0, so this lower bound never exceeds the
        // upper bound of 20.0.
        budget.adaptiveScaleMax = clamp(budget.adaptiveScaleMax, budget.adaptiveScaleMin, 20.0);
        concurrency.solverThreads = clamp(concurrency.solverThreads, 0, 64);
        cache.entriesPerPlayer = clamp(cache.entriesPerPlayer, 1, 256);
        execution.progressAfterSec = clamp(execution.progressAfterSec, 0, 3_600);
        execution.maxRetriesPerStep = clamp(execution.maxRetriesPerStep, 0, 100);
        // 经 byId 规范化 mode/goal id
        serverMode = SolveMode.byId(serverMode).id();
        serverGoal = SolveGoal.byId(serverGoal).id();
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

    /**
     * A failure here is only logged, and the callers go on to return their default object.
     */
    private static void writeTemplate(Tc4Config cfg) {
        Path p = path();
        try {
            // Creates the config directory if it is absent, before the temp file is written into
            // it.
            Files.createDirectories(p.getParent());
            writeAtomic(p, GSON.toJson(cfg));
            DalviTorResearch.LOGGER.info("[DalviTor] 已生成默认配置：{}", p);
        } catch (IOException e) {
            DalviTorResearch.LOGGER.warn("[DalviTor] 无法写入默认配置（不影响功能）", e);
        }
    }

    /** 把当前实例写回 dalvitor.json（原子写入）；失败时警告并返回 false。 */
    public static boolean save() {
        try {
            Path p = path();
            Files.createDirectories(p.getParent());
            writeAtomic(p, GSON.toJson(instance));
            return true;
        } catch (IOException e) {
            DalviTorResearch.LOGGER.warn("[DalviTor] 写入配置失败", e);
            return false;
        }
    }

    /** 原子写入：先写到同目录临时文件，再 move。 */
    private static void writeAtomic(Path target, String content) throws IOException {
        // The temp file sits next to the target, e.g. dalvitor.json.tmp, so the move stays within
        // one directory.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(tmp, content, StandardCharsets.UTF_8);
        try {
            // Where the file system supports ATOMIC_MOVE, readers see either the old file or the
            // new one, never a partly written file.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFail) {
            // 不支持 ATOMIC_MOVE 时退回普通替换。
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** 每玩家缓存容量。 */
    public int cacheCapacity() { return cache.entriesPerPlayer; }

    /**
     * Returns the flag as read; applyRuntimeHooks does not compare it, so changing only this value
     * calls no hook on reload.
     */
    public boolean cacheEnabled() { return cache.enabled; }

    @Override
    public String toString() {
        // Pretty-printed JSON of every field, in the same form that save() writes.
        return GSON.toJson(this);
    }

    /**
     * 搜索预算——{@code flash}=FLASH 档，{@code pro}=PRO 档，{@code max}=MAX 档，
     * {@code ultra*}=ULTRA 档（墙钟 + PRO 重试）。{@code adaptive*} 为自适应预算开关与缩放范围。
     */
    public static final class Budget {
        /**
         * Per-tier budgets in milliseconds; sanitize bounds flash and pro to 1..60000 and max and
         * ultra to 1..120000.
         */
        @SerializedName("flashMs")          public int flashMs = 80;
        @SerializedName("proMs")            public int proMs = 400;
        @SerializedName("maxMs")            public int maxMs = 3000;
        @SerializedName("ultraMs")          public int ultraMs = 8000;
        /**
         * Retry counts: ultraProRetries is bounded to 0..1000 and proRetries to 0..10000, so zero
         * is allowed for both.
         */
        @SerializedName("ultraProRetries")  public int ultraProRetries = 24;
        @SerializedName("proRetries")       public int proRetries = 60;
        /**
         * maxExpansions is kept within 1000..100000000 and candidateLimit within 1..4096.
         */
        @SerializedName("maxExpansions")    public int maxExpansions = 120_000;
        @SerializedName("candidateLimit")   public int candidateLimit = 16;
        @SerializedName("adaptiveBudget")     public boolean adaptiveBudget = true;
        /**
         * After sanitize, min lies in 0.05..10.0 and max lies in min..20.0.
         */
        @SerializedName("adaptiveScaleMax")   public double adaptiveScaleMax = 2.0;
        @SerializedName("adaptiveScaleMin")   public double adaptiveScaleMin = 0.5;
    }

    /** 并发：是否并行赛跑、解算线程数。 */
    public static final class Concurrency {
        @SerializedName("parallelRace")    public boolean parallelRace = true;
        /**
         * The accepted range after sanitize is 0..64; on reload the value goes unchanged to
         * SolveScheduler.retunePool whenever it differs from the previous one.
         */
        @SerializedName("solverThreads")   public int solverThreads = 0;
    }

    /** 缓存：每玩家容量与开关。 */
    public static final class Cache {
        /**
         * Clamped to 1..256, so a configured 0 becomes 1.
         */
        @SerializedName("entriesPerPlayer") public int entriesPerPlayer = 8;
        @SerializedName("enabled")          public boolean enabled = true;
    }

    /**
     * 执行：进度提示延迟（秒）、每步失败重试上限、是否记录轨迹（默认关闭）。
     */
    public static final class Execution {
        /**
         * progressAfterSec is clamped to 0..3600 and maxRetriesPerStep to 0..100.
         */
        @SerializedName("progressAfterSec") public int progressAfterSec = 1;
        @SerializedName("maxRetriesPerStep") public int maxRetriesPerStep = 2;
        @SerializedName("recordTrace")      public boolean recordTrace = false;
    }

    /** 研究门禁名单（服主用）。 */
    public static final class GateConfig {
        /**
         * Wrapped in an ArrayList so that the default list can be modified; List.of alone is
         * immutable.
         */
        @SerializedName("requireAny")        public List<String> requireAny = new ArrayList<>(List.of("DALVITOR_AUTOMATIC_RESEARCH"));
        @SerializedName("allowWhenEmpty")    public boolean allowWhenEmpty = true;
        @SerializedName("allowReadOnly")     public boolean allowReadOnly = true;
    }

    public static final class Diagnostics {
        @SerializedName("verboseFailure")   public boolean verboseFailure = true;
    }
}
