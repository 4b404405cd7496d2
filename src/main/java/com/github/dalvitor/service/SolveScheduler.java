/*
 * Runs research-note solves on a shared background thread pool and hands results back only when a
 * caller polls pump. schedule builds a cache key from the note contents, mode, goal and held
 * aspects, starts one future per racing mode, and stores a Pending and a Row under the player's
 * UUID. pump later asks each Pending to harvest, picks a winner or a final failure, writes
 * successes to the ResultCache and calls the stored callback. The pending and rows maps must stay
 * in step: a finished entry in pending without its Row is dropped without a callback. evict
 * cancels one player's solve and clears both maps for that player.
 */
package com.github.dalvitor.service;

import com.github.dalvitor.ResearchSolver;
import com.github.dalvitor.DalviTorResearch;
import com.github.dalvitor.config.SolveGoal;
import com.github.dalvitor.config.SolveMode;
import com.github.dalvitor.config.Tc4Config;
import com.github.dalvitor.solver.SearchLimits;
import com.github.dalvitor.solver.SolveFailure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import tc4revival.aspect.Aspect;
import tc4revival.aspect.AspectCatalog;
import tc4revival.research.PlayerKnowledge;
import tc4revival.research.ResearchHex;
import tc4revival.research.ResearchNote;

/**
 * 求解任务调度器：把 {@link ResearchSolver#solveTimed} 丢到后台线程池，结果由 {@link #pump} 收割派发。
 *
 * <ul>
 *   <li>玩家级占位：每位玩家同一时刻只记录一份在跑 / 等结果的求解。</li>
 *   <li>并发竞速（开关 {@code concurrency.parallelRace}）：同时起多份不同 {@code SolveMode} 赛跑，
 *       成功后剩余任务 {@link CompletableFuture#cancel(boolean)} 取消。</li>
 *   <li>结果缓存：成功结果按（笔记内容 + mode + goal + 知识指纹）写入 {@link ResultCache}。</li>
 *   <li>线程池默认大小为 {@code max(2, cores-1)}。</li>
 * </ul>
 */
public final class SolveScheduler {

    /**
     * Numbers solver threads across every pool built so far, so thread names stay unique after
     * retunePool replaces the pool.
     */
    private static final AtomicInteger THREAD_SEQ = new AtomicInteger();

    /** 共享求解线程池；{@link #retunePool(int)} 可整体替换。 */
    private static final AtomicReference<ExecutorService> POOL =
            new AtomicReference<>(newPool(defaultPoolSize()));

    /** 默认并发度 = max(2, 可用核数-1)。 */
    private static int defaultPoolSize() {
        int cpus = Runtime.getRuntime().availableProcessors();
        // With 8 cores this gives 7 threads; with 1 or 2 cores the floor of 2 applies.
        return Math.max(2, cpus - 1);
    }

    /**
     * Threads are daemons so a running solve does not keep the JVM alive at shutdown, and they run
     * one step below normal priority as a scheduling hint in favour of other threads.
     */
    private static ThreadFactory factory() {
        return r -> {
            Thread t = new Thread(r, "DalviTor-Solver-" + THREAD_SEQ.incrementAndGet());
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        };
    }

    /** 用显式队列构建线程池：队列有界，避免无界积压；具名 daemon 线程。 */
    private static ExecutorService newPool(int size) {
        // Core and maximum size are equal, so the pool never grows past size; extra tasks wait in
        // a queue of at most 1024, and once that is full the executor's default policy rejects the
        // task, which surfaces as an exception from supplyAsync inside schedule.
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(
                size, size, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(1024),
                factory());
        // Lets even core threads exit after 60 idle seconds, so an unused pool holds no threads.
        tpe.allowCoreThreadTimeOut(true);
        return tpe;
    }

    /** 当前求解线程数（核心线程数）。 */
    public static int poolSize() {
        // The cast holds because every pool stored in POOL comes from newPool.
        return ((ThreadPoolExecutor) POOL.get()).getCorePoolSize();
    }

    /**
     * 重新配置求解线程数（{@code threads <= 0} 表示按默认公式 = max(2, 核数-1) 自动，上限 64）。
     * 旧池先 {@code shutdown()}，10 秒内未结束则 {@code shutdownNow()}。
     */
    public static void retunePool(int threads) {
        // Example: threads = 100 gives 64, threads = 0 or -1 gives the default formula, and an
        // explicit 1 is kept as 1 because the floor of 2 applies only to the default.
        int n = threads <= 0 ? defaultPoolSize() : Math.min(threads, 64);
        // Skips the swap when the size is unchanged, so reapplying the same setting builds no new
        // pool.
        if (n == poolSize()) {
            return;
        }
        // The new pool is installed before the old one shuts down, so schedule calls made
        // meanwhile go to the new pool while tasks already on the old one keep running.
        ExecutorService old = POOL.getAndSet(newPool(n));
        old.shutdown();
        try {
            // Blocks the calling thread for up to 10 seconds; after that shutdownNow interrupts
            // the old threads and drops tasks still queued.
            if (!old.awaitTermination(10, TimeUnit.SECONDS)) {
                old.shutdownNow();
            }
        } catch (InterruptedException e) {
            old.shutdownNow();
            // Restores the interrupt flag that the InterruptedException cleared, so callers
            // further up can still see it.
            Thread.currentThread().interrupt();
        }
        DalviTorResearch.LOGGER.info("[DalviTor] 求解线程池已调整为 {} 线程", n);
    }

    /**
     * The solve in flight for each player; a player has at most one entry, and a later schedule
     * for the same player replaces it.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Cache key and callback for each entry in pending, under the same UUID; pump removes both
     * together.
     */
    private final Map<UUID, Row> rows = new ConcurrentHashMap<>();
    private final ResultCache cache;

    public SolveScheduler(ResultCache cache) {
        this.cache = cache;
    }

    /** 玩家是否已有一份在跑的结果。 */
    public boolean isBusy(UUID player) {
        return pending.containsKey(player);
    }

    /** 取玩家当前等结果的任务。 */
    public Pending pendingOf(UUID player) {
        return pending.get(player);
    }

    /** 当前在飞的求解数。 */
    public int pendingCount() {
        return pending.size();
    }

    /** 结果缓存的引用。 */
    public ResultCache cache() {
        return cache;
    }

    /**
     * 提交求解：{@link ResearchSolver#solveTimed} 入后台池，结果排队等 {@link #pump} 派发。
     *
     * @param note      笔记
     * @param snap      知识快照
     * @param catalog   要素目录
     * @param mode      求解模式
     * @param goal      求解目标
     * @param onDone    回调，由 pump 调用
     */
    public void schedule(UUID player, ResearchNote note, PlayerKnowledge snap,
                         AspectCatalog catalog, SolveMode mode, SolveGoal goal,
                         Consumer<ResearchSolver.Result> onDone) {
        // 缓存键用笔记内容指纹（非引用），改一个方块即换键。
        ResultCache.Key key = cacheKeyOf(note, mode, goal, catalog, snap);

        // With parallelRace on, every SolveMode races and the requested mode sits at index 0;
        // racers and racerModes share indexes, which harvest relies on to tell which mode produced
        // each result.
        List<SolveMode> racerModes = new ArrayList<>();
        if (Tc4Config.get().concurrency.parallelRace) {
            // 先放 requestedMode，再放其余所有模式参与竞速。
            racerModes.add(mode);
            for (SolveMode m : SolveMode.values()) {
                if (m != mode) {
                    racerModes.add(m);
                }
            }
        } else {
            racerModes.add(mode);
        }

        List<CompletableFuture<ResearchSolver.Result>> racers = new ArrayList<>(racerModes.size());
        for (SolveMode m : racerModes) {
            // Each racer reads POOL when it is submitted, so a concurrent retunePool can place
            // racers of one race on different pools.
            racers.add(CompletableFuture.supplyAsync(
                    () -> solveIsolated(note, catalog, snap, m, goal),
                    POOL.get()));
        }
        // The Pending is stored before its Row; both puts replace any earlier entry for this
        // player.
        pending.put(player, new Pending(mode, racers, racerModes));
        rows.put(player, new Row(key, onDone));
    }

    /**
     * 收割已完成的求解并派回结果（成功时写缓存并调用回调）。
     * @return 本次派发的结果数
     *
     * <p>竞速语义：requestedMode 未完成时继续等待；失败结果在仍有任务未完成时留待下次收割，
     * 全部完成才派发失败；成功后 {@link Pending#cancelRemaining()} 取消其余任务。
     */
    public int pump(Consumer<Progress> onProgress) {
        // Returns at once when nothing is in flight.
        if (pending.isEmpty()) {
            return 0;
        }
        int harvested = 0;
        Iterator<Map.Entry<UUID, Pending>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Pending> e = it.next();
            Pending p = e.getValue();
            // harvest reports done=false while the requested mode is still running or nothing
            // usable has finished, so the branch below either reports progress or, once every
            // racer has finished, forces a final failure.
            Pending.Harvest h = p.harvest();
            if (!h.done()) {
                if (!p.allDone()) {
                    // The null check comes first, so without a listener shouldReportProgress is
                    // not called and its last-reported second stays unchanged.
                    if (onProgress != null && p.shouldReportProgress()) {
                        onProgress.accept(new Progress(e.getKey(), p));
                    }
                    continue;
                }
                // 全部完成但无可用结果 → 兜底 ALL_STRATEGIES_FAILED
                h = Pending.Harvest.failed(
                        ResearchSolver.Result.fail(SolveFailure.Code.ALL_STRATEGIES_FAILED));
            }
            UUID player = e.getKey();
            // The entry is removed before the outcome is settled, because a failure with racers
            // still running is put back below; removal through the iterator is supported by
            // ConcurrentHashMap.
            it.remove();
            Row row = rows.remove(player);
            // Without a Row the result is dropped: no callback, no cache write, and it is not
            // counted.
            if (row == null) {
                continue;
            }
            ResearchSolver.Result r = h.result();
            // A done harvest with a null result becomes INTERNAL_ERROR, so the callback never
            // receives null.
            if (r == null) {
                r = ResearchSolver.Result.fail(SolveFailure.Code.INTERNAL_ERROR);
            }
            if (r.success()) {
                // 成功：取消未完成的竞速任务
                p.cancelRemaining();
                // The cache is written before the callback runs.
                if (Tc4Config.get().cacheEnabled()) {
                    cache.put(player, row.cacheKey(), r);
                }
                row.onDone().accept(r);
            } else {
                // 仍有任务未完成 → 放回等待；全部完成（allDone）才把失败交给回调
                if (!p.allDone()) {
                    // putIfAbsent keeps any Pending that schedule stored for this player after the
                    // removal above, instead of overwriting it with this older race.
                    pending.putIfAbsent(player, p);
                    rows.putIfAbsent(player, row);
                    continue;
                }
                row.onDone().accept(r);
            }
            // Counts only results passed to a callback; races put back are not counted.
            harvested++;
        }
        return harvested;
    }

    /** 玩家退出：取消在飞求解、清占位、删缓存（幂等）。 */
    public void evict(UUID player) {
        // Cancels first so no racer's result is harvested for this player; calling it again is
        // harmless because the map removals tolerate a missing entry.
        Pending p = pending.remove(player);
        if (p != null) {
            p.cancelRemaining();
        }
        rows.remove(player);
        cache.evict(player);
    }

    /** 隔离求解：内部异常不逸出到 future，记录后给 {@code INTERNAL_ERROR}。 */
    private ResearchSolver.Result solveIsolated(ResearchNote note, AspectCatalog catalog,
                                                PlayerKnowledge snap, SolveMode mode,
                                                SolveGoal goal) {
        try {
            // Limits come from the config current when the task starts on the pool thread, not
            // from when it was scheduled.
            SearchLimits limits = SearchLimits.from(Tc4Config.get());
            return ResearchSolver.solveTimed(note, catalog, snap, mode, goal, limits);
        } catch (Throwable t) {
            DalviTorResearch.LOGGER.error("[DalviTor] 解算内部异常（mode={} goal={}）", mode, goal, t);
            return ResearchSolver.Result.fail(SolveFailure.Code.INTERNAL_ERROR);
        }
    }

    /**
     * 缓存键：笔记内容指纹 + mode + goal + 知识指纹。
     */
    public static ResultCache.Key cacheKeyOf(ResearchNote note, SolveMode mode, SolveGoal goal,
                                              AspectCatalog catalog, PlayerKnowledge snap) {
        // Two requests share a key only when grid contents, mode, goal and the set of held aspects
        // all match.
        return ResultCache.Key.of(digestOf(note), mode, goal, knowledgeFingerprint(catalog, snap));
    }

    /**
     * 笔记内容指纹（FNV-1a 64 位）。每格拼成 "q,r:aspect:anchor" 串，排序后逐字符混入；
     * 与插入顺序无关——同样内容同键。
     */
    public static long digestOf(ResearchNote note) {
        // FNV-1a 64-bit seed; a null note returns it unchanged.
        long h = -3750763034362895579L;
        if (note == null) {
            return h;
        }
        Map<ResearchHex, ResearchNote.Cell> grid = note.grid();
        // A null grid and an empty grid both mix in a size of 0 and no cells, so they give the
        // same digest.
        if (grid == null) {
            return fnvMix(h, 0);
        }
        // The cell count enters the hash before any cell text.
        h = fnvMix(h, grid.size());
        List<String> cells = new ArrayList<>(grid.size());
        for (Map.Entry<ResearchHex, ResearchNote.Cell> e : grid.entrySet()) {
            ResearchHex hex = e.getKey();
            ResearchNote.Cell cell = e.getValue();
            // Example: an anchor cell at q=1, r=-2 becomes "1,-2:<aspect>:A"; a null cell becomes
            // "1,-2::", and a non-anchor cell ends in ":" with no A.
            cells.add(hex.q() + "," + hex.r() + ":"
                    + (cell == null ? "" : cell.aspect()) + ":"
                    + (cell != null && cell.anchor() ? "A" : ""));
        }
        // Sorting the strings removes any dependence on the map's iteration order.
        Collections.sort(cells);
        for (String s : cells) {
            for (int i = 0; i < s.length(); i++) {
                h = fnvMix(h, s.charAt(i));
            }
            // A newline after each cell keeps cell boundaries in the hash, so cells "ab" and "c"
            // differ from "a" and "bc".
            h = fnvMix(h, '\n');
        }
        return h;
    }

    /**
     * 知识指纹 = 持有（pool>0）要素的 tag 集合经 {@link KnowledgeFingerprint#ofSet} 的哈希。
     * 参数为空或计算失败时返 {@link Long#MIN_VALUE}。
     */
    public static long knowledgeFingerprint(AspectCatalog catalog, PlayerKnowledge snap) {
        // Long.MIN_VALUE is the shared value for missing input and for any failure.
        if (catalog == null || snap == null) {
            return Long.MIN_VALUE;
        }
        try {
            // A TreeSet keeps tags sorted and unique, so the order of catalog.all() does not
            // change the fingerprint.
            Set<String> held = new TreeSet<>();
            for (Aspect a : catalog.all()) {
                if (a == null || a.tag() == null) {
                    continue;
                }
                try {
                    // Only a positive pool counts as held; an aspect at 0 is left out.
                    if (snap.pool(a) > 0) {
                        held.add(a.tag());
                    }
                } catch (RuntimeException ignore) {
                    // 单要素读取失败则跳过，不入指纹
                }
            }
            return KnowledgeFingerprint.ofSet(held);
        } catch (Throwable t) {
            DalviTorResearch.LOGGER.debug("[DalviTor] 知识指纹计算失败，缓存将被保守跳过", t);
            return Long.MIN_VALUE;
        }
    }

    private static long fnvMix(long h, int v) {
        // Masking keeps v as an unsigned 32-bit value, so a negative int does not spread ones into
        // the high 32 bits; the whole value is XORed in one step rather than byte by byte.
        h ^= v & 0xFFFFFFFFL;
        return h * 1099511628211L;
    }

    /** 待收割的求解：一组竞速 future 及其模式。 */
    public static final class Pending {

        /** {@link #harvest()} 的结果。 */
        public record Harvest(boolean done, boolean success,
                              ResearchSolver.Result result, SolveMode winner) {
            /**
             * Not done yet; pump keeps waiting or reports progress.
             */
            static Harvest pending() {
                return new Harvest(false, false, null, null);
            }

            static Harvest success(ResearchSolver.Result r, SolveMode m) {
                return new Harvest(true, true, r, m);
            }

            /**
             * Done with no winning mode.
             */
            static Harvest failed(ResearchSolver.Result r) {
                return new Harvest(true, false, r, null);
            }
        }
        private final SolveMode requestedMode;
        /**
         * Taken when schedule builds the Pending right after submitting the racers, so elapsed
         * time includes time spent waiting in the pool queue.
         */
        private final long startNs;
        private final List<CompletableFuture<ResearchSolver.Result>> racers;
        private final List<SolveMode> racerModes;
        /** 上次派发的进度上报秒数（防同秒重复通报）。 */
        private volatile int lastProgressSec;

        Pending(SolveMode requestedMode,
                List<CompletableFuture<ResearchSolver.Result>> racers,
                List<SolveMode> racerModes) {
            this.requestedMode = requestedMode;
            this.racers = racers;
            this.racerModes = racerModes;
            this.startNs = System.nanoTime();
        }

        public SolveMode requestedMode() {
            return requestedMode;
        }

        public List<SolveMode> racerModes() {
            return racerModes;
        }

        public long startNs() {
            return startNs;
        }

        public long elapsedMs() {
            return (System.nanoTime() - startNs) / 1_000_000L;
        }

        /** 首个（requestedMode）future；无任务时为 null。 */
        public CompletableFuture<ResearchSolver.Result> future() {
            // Index 0 holds the requested mode because schedule adds it first.
            return racers.isEmpty() ? null : racers.get(0);
        }

        /** 是否任一已完成且成功。 */
        public boolean hasSuccess() {
            for (CompletableFuture<ResearchSolver.Result> f : racers) {
                // Cancelled futures count as completed exceptionally, so they are skipped here.
                if (f.isDone() && !f.isCompletedExceptionally()) {
                    try {
                        ResearchSolver.Result r = f.getNow(null);
                        if (r != null && r.success()) {
                            return true;
                        }
                    } catch (RuntimeException ignore) {
                        // 被取消——非成功
                    }
                }
            }
            return false;
        }

        /** 是否全部 future 都已完成（不含成功/失败区分）。 */
        public boolean allDone() {
            // A cancelled future counts as done, so after cancelRemaining this returns true.
            for (CompletableFuture<ResearchSolver.Result> f : racers) {
                if (!f.isDone()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * 收割：requestedMode 未完成时返 {@code done=false}；否则优先 requestedMode 的成功结果，
         * 其次其它模式中 PLACE 步数最少的成功结果，再次最后一个非取消失败，最后是首个取消失败。
         */
        public Harvest harvest() {
            ResearchSolver.Result lastFailure = null;
            ResearchSolver.Result cancelFailure = null;
            boolean sawCancel = false;
            ResearchSolver.Result requestedSuccess = null;
            ResearchSolver.Result fallbackSuccess = null;
            SolveMode fallbackMode = null;
            boolean requestedDone = false;
            for (int i = 0; i < racers.size(); i++) {
                CompletableFuture<ResearchSolver.Result> f = racers.get(i);
                // Matches by mode, so the requested racer is recognised whatever its position.
                boolean isRequested = racerModes.get(i) == requestedMode;
                if (!f.isDone()) {
                    continue;
                }
                if (isRequested) {
                    // Marked before the value is read, so a cancelled or null requested result
                    // still lets fallbacks and failures be chosen.
                    requestedDone = true;
                }
                ResearchSolver.Result r;
                try {
                    // getNow throws for a cancelled or exceptionally completed future; both are
                    // skipped.
                    r = f.getNow(null);
                } catch (RuntimeException t) {
                    continue; // 被取消
                }
                if (r == null) {
                    continue;
                }
                if (r.success()) {
                    if (racerModes.get(i) == requestedMode) {
                        requestedSuccess = r;
                    } else if (fallbackSuccess == null || cheaper(r, fallbackSuccess)) {
                        fallbackSuccess = r;
                        fallbackMode = racerModes.get(i);
                    }
                } else if (isCancellation(r)) {
                    if (!sawCancel) {
                        sawCancel = true;
                        // Only the first cancellation is kept, and it is used only when no other
                        // result exists.
                        cancelFailure = r; // 仅兜底
                    }
                } else {
                    // Later non-cancel failures overwrite earlier ones, so the failure from the
                    // highest index is reported.
                    lastFailure = r;
                }
            }
            // requestedMode 尚未完成 → 继续等待
            if (!requestedDone && requestedSuccess == null) {
                return Harvest.pending();
            }
            if (requestedSuccess != null) {
                return Harvest.success(requestedSuccess, requestedMode);
            }
            if (fallbackSuccess != null) {
                return Harvest.success(fallbackSuccess, fallbackMode);
            }
            if (lastFailure != null) {
                return Harvest.failed(lastFailure);
            }
            // 只有取消结果时返回该取消；什么都没有则继续等待
            return cancelFailure != null ? Harvest.failed(cancelFailure) : Harvest.pending();
        }

        /** 两个成功结果中 a 的 PLACE 步数是否更少。 */
        private static boolean cheaper(ResearchSolver.Result a, ResearchSolver.Result b) {
            return costOf(a) < costOf(b);
        }

        private static long costOf(ResearchSolver.Result r) {
            // Failed or null results cost Long.MAX_VALUE, so any success is cheaper.
            if (r == null || !r.success()) {
                return Long.MAX_VALUE;
            }
            long places = 0;
            for (ResearchSolver.Step s : r.steps()) {
                if (s.type() == ResearchSolver.Type.PLACE) {
                    places += 1;
                }
            }
            return places;
        }

        /** 判定失败码是否为 CANCELLED。 */
        private static boolean isCancellation(ResearchSolver.Result r) {
            return r.failure() != null && r.failure().code() == SolveFailure.Code.CANCELLED;
        }

        /**
         * 是否应向玩家再播一次"计算中"进度。配置 {@code progressAfterSec <= 0} 时恒 {@code false}；
         * 否则每跨过新的一秒返回一次 {@code true}。
         */
        public boolean shouldReportProgress() {
            // The configured value acts only as an on/off switch: any positive value gives at most
            // one report per elapsed second.
            int every = Tc4Config.get().execution.progressAfterSec;
            if (every <= 0) {
                return false;
            }
            // Example: at 2300 ms sec is 2; if the last report was at 1 it reports and stores 2,
            // and later calls within that second return false. The first report comes at 1 s
            // because the field starts at 0.
            int sec = (int) (elapsedMs() / 1000L);
            if (sec <= lastProgressSec) {
                return false;
            }
            lastProgressSec = sec;
            return true;
        }

        /** 取消所有未完成的任务。 */
        public void cancelRemaining() {
            for (CompletableFuture<ResearchSolver.Result> f : racers) {
                if (!f.isDone()) {
                    // cancel(true) marks the future cancelled; for CompletableFuture the interrupt
                    // flag has no effect, so a solver already running keeps its thread until
                    // solveTimed returns.
                    f.cancel(true);
                }
            }
        }
    }

    /** 计算中进度通报：模式 + 已算秒数（至少 1）。 */
    public record Progress(UUID player, SolveMode mode, long elapsedSec) {
        public Progress(UUID player, Pending p) {
            // Example: 400 ms elapsed reports 1 s and 2500 ms reports 2 s; the report always names
            // the requested mode, not whichever mode is racing.
            this(player, p.requestedMode(), Math.max(1, p.elapsedMs() / 1000L));
        }
    }

    /** 缓存键 + 回调的内部打包。 */
    private record Row(ResultCache.Key cacheKey, Consumer<ResearchSolver.Result> onDone) {
    }
}
