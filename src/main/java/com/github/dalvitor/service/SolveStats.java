/*
 * Keeps process-wide solve statistics as running totals in atomic counters plus the most recent
 * Entry records, newest first, capped at 50. record updates the counters, prepends to the history
 * and marks the data dirty; snapshot and history give readers copies. Save.flush writes everything
 * to a JSON file under the game directory, but only when dirty. Save.load reads that file back and
 * overwrites the counters and history in memory, so records made before it are replaced.
 */
package com.github.dalvitor.service;

import com.github.dalvitor.DalviTorResearch;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * 解算统计与历史。记录每一次求解请求的结果，提供聚合与明细；
 * 记录调用包 try/catch，统计失败不影响求解本身。
 *
 * <p>线程模型：{@link #record} 原子累加计数，并在同步块内追加 {@link #HISTORY}；
 * 读取走 {@link #snapshot()} / {@link #history()} 副本。
 */
public final class SolveStats {

    private SolveStats() {
    }

    /** 单次求解明细。 */
    public record Entry(String playerName, String noteKey, String modeId, String goalId,
                        boolean success, long elapsedMs, int placements, int combines,
                        String failure) {
    }

    /** 聚合统计（平均值只按成功次数计算）。 */
    public record Stats(long total, long successes, long avgMs, long avgPlacements, long avgCombines) {
        public double successRate() {
            // Percentage: 3 successes out of 4 gives 75.0, and with no requests it is 0.0 instead
            // of a division by zero.
            return total <= 0 ? 0.0 : successes * 100.0 / total;
        }
    }

    private static final int HISTORY_LIMIT = 50;
    private static final AtomicLong TOTAL = new AtomicLong();
    private static final AtomicLong SUCCESS = new AtomicLong();
    /**
     * The time, placement and combine sums include successful entries only, matching the averages
     * in snapshot.
     */
    private static final AtomicLong TOTAL_MS = new AtomicLong();
    private static final AtomicLong TOTAL_PLACEMENTS = new AtomicLong();
    private static final AtomicLong TOTAL_COMBINES = new AtomicLong();
    /** 最近 {@value #HISTORY_LIMIT} 条（addFirst + 超长 removeLast 维持）。 */
    private static final Deque<Entry> HISTORY = new ArrayDeque<>();

    /** 记录一次求解结果。 */
    public static void record(Entry entry) {
        if (entry == null) {
            return;
        }
        try {
            // Counters are updated one by one without a lock, so a concurrent snapshot can see a
            // total that already includes this entry while the sums do not yet.
            TOTAL.incrementAndGet();
            if (entry.success()) {
                SUCCESS.incrementAndGet();
                // Negative values are clamped to 0 so a single entry cannot lower the sums.
                TOTAL_MS.addAndGet(Math.max(0, entry.elapsedMs()));
                TOTAL_PLACEMENTS.addAndGet(Math.max(0, entry.placements()));
                TOTAL_COMBINES.addAndGet(Math.max(0, entry.combines()));
            }
            // HISTORY is only changed under its own lock, since ArrayDeque is not thread-safe by
            // itself.
            synchronized (HISTORY) {
                HISTORY.addFirst(entry);
                // Newest entries are at the front, so trimming from the back drops the oldest and
                // keeps at most 50.
                while (HISTORY.size() > HISTORY_LIMIT) {
                    HISTORY.removeLast();
                }
            }
            // Only marks the data dirty; the file is written when Save.flush is called.
            Save.markDirty();
        } catch (Throwable t) {
            DalviTorResearch.LOGGER.debug("[DalviTor] 记录解算统计失败（不影响解算）", t);
        }
    }

    /** 聚合副本（各原子量分别读取，不加锁）。空态：total=0、平均=0。 */
    public static Stats snapshot() {
        long t = TOTAL.get();
        long s = SUCCESS.get();
        // Example: 3 successes with TOTAL_MS 900 give avgMs 300; integer division drops
        // remainders, and with no successes every average is 0.
        return new Stats(t, s,
                s <= 0 ? 0 : TOTAL_MS.get() / s,
                s <= 0 ? 0 : TOTAL_PLACEMENTS.get() / s,
                s <= 0 ? 0 : TOTAL_COMBINES.get() / s);
    }

    /** 历史副本（新→旧）。 */
    public static List<Entry> history() {
        synchronized (HISTORY) {
            // Copied under the lock, so callers can iterate the immutable list while records
            // continue.
            return List.copyOf(new ArrayList<>(HISTORY));
        }
    }

    /** 清空计数与历史。 */
    public static void reset() {
        TOTAL.set(0);
        SUCCESS.set(0);
        TOTAL_MS.set(0);
        TOTAL_PLACEMENTS.set(0);
        TOTAL_COMBINES.set(0);
        synchronized (HISTORY) {
            HISTORY.clear();
        }
        Save.markDirty();
    }

    // ------------------------------------------------------------------
    // 持久化：{@code <gameDir>/dalvitor/solve_stats.json}；
    // 脏标记后由 flush 写盘；载入失败 → 告警 + 按空统计处理。
    // ------------------------------------------------------------------

    public static final class Save {
        private Save() {
        }

        /**
         * Volatile so a mark made by record on a solver thread is seen by whichever thread calls
         * flush.
         */
        private static volatile boolean dirty;

        /** 标记脏（{@link #record} / {@link #reset} 自动调用）。 */
        static void markDirty() {
            dirty = true;
        }

        /** 刷盘（已脏才写，否则短路）；无服务器时跳过，失败只记告警。 */
        public static void flush() {
            if (!dirty) {
                return;
            }
            try {
                MinecraftServer server = DalviTorResearch.serverOrNull();
                // Without a running server nothing is written and the data stays dirty for the
                // next flush.
                if (server == null) {
                    return;
                }
                Path dir = FMLPaths.GAMEDIR.get()
                        .resolve("dalvitor");
                if (!Files.isDirectory(dir)) {
                    Files.createDirectories(dir);
                }
                // Cleared before the counters are read, so a record made meanwhile sets it again.
                dirty = false;
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("total", TOTAL.get());
                data.put("successes", SUCCESS.get());
                data.put("totalMs", TOTAL_MS.get());
                data.put("totalPlacements", TOTAL_PLACEMENTS.get());
                data.put("totalCombines", TOTAL_COMBINES.get());
                // history() is newest first, so the file keeps that order and load restores it as
                // is.
                data.put("history", history()); // 与 Entry 字段同名，可整表逆序列化
                Path file = dir.resolve("solve_stats.json");
                // writeString with default options creates the file or truncates and replaces an
                // existing one.
                Files.writeString(file, gson.toJson(data),
                        StandardCharsets.UTF_8);
                DalviTorResearch.LOGGER.info("[DalviTor] 解算统计已保存到 {}", file);
            } catch (Throwable t) {
                // On an exception it is set again, so the next flush retries.
                dirty = true;
                // 统计失败不影响游戏；只记告警
                DalviTorResearch.LOGGER.warn("[DalviTor] 保存解算统计失败（不影响游戏）", t);
            }
        }

        /**
         * 载入统计 + 历史。无服务器或文件缺失即跳过；读取失败 → 告警按空统计处理。
         */
        public static void load() {
            try {
                MinecraftServer server = DalviTorResearch.serverOrNull();
                if (server == null) {
                    return;
                }
                Path file = FMLPaths.GAMEDIR.get()
                        .resolve("dalvitor").resolve("solve_stats.json");
                // A missing file leaves the in-memory counters untouched.
                if (!Files.isRegularFile(file)) {
                    return;
                }
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                // Parsed into a generic map, where Gson reads JSON numbers as Double, which is why
                // asLong accepts any Number.
                Map<String, Object> data = gson.fromJson(
                        Files.readString(file, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, Object>>() {
                        }.getType());
                if (data == null) {
                    return;
                }
                // Missing or non-numeric fields become 0 through asLong.
                TOTAL.set(asLong(data.get("total")));
                SUCCESS.set(asLong(data.get("successes")));
                TOTAL_MS.set(asLong(data.get("totalMs")));
                TOTAL_PLACEMENTS.set(asLong(data.get("totalPlacements")));
                TOTAL_COMBINES.set(asLong(data.get("totalCombines")));
                List<Entry> restored = readHistory(data.get("history"));
                synchronized (HISTORY) {
                    HISTORY.clear();
                    if (!restored.isEmpty()) {
                        HISTORY.addAll(restored);
                    }
                }
                // Freshly loaded data matches the file, so the next flush does not rewrite it.
                dirty = false;
                DalviTorResearch.LOGGER.info("[DalviTor] 已载入解算统计：{}（{} 条历史）", file, restored.size());
            } catch (Throwable t) {
                DalviTorResearch.LOGGER.warn("[DalviTor] 载入解算统计失败（按空统计处理）", t);
            }
        }

        private static long asLong(Object o) {
            // Example: 12.0 from Gson gives 12, the string "12" gives 12, and "x" or null give 0.
            if (o instanceof Number n) {
                return n.longValue();
            }
            if (o instanceof String s) {
                try {
                    return Long.parseLong(s);
                } catch (NumberFormatException ignore) {
                    return 0L;
                }
            }
            return 0L;
        }

        /** 逆序列化 Entry 列表；跳过空条目与 noteKey 为空的条目，失败时返回空表。 */
        private static List<Entry> readHistory(Object raw) {
            if (raw == null) {
                return List.of();
            }
            try {
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                Type type = new TypeToken<List<Entry>>() {
                }.getType();
                // Serializes the generic tree back to JSON and parses it again to turn the nested
                // maps into Entry records.
                List<Entry> list = gson.fromJson(gson.toJson(raw), type);
                if (list == null || list.isEmpty()) {
                    return List.of();
                }
                // 过滤无效条目并截断至历史上限
                List<Entry> clean = new ArrayList<>();
                for (Entry e : list) {
                    // Null entries and entries without a noteKey are dropped.
                    if (e != null && e.noteKey() != null && !e.noteKey().isEmpty()) {
                        clean.add(e);
                    }
                }
                if (clean.size() > HISTORY_LIMIT) {
                    // Keeps the first 50, which are the newest because the file is stored newest
                    // first.
                    clean = new ArrayList<>(clean.subList(0, HISTORY_LIMIT));
                }
                return clean;
            } catch (Throwable t) {
                DalviTorResearch.LOGGER.warn("[DalviTor] 读取解算历史失败（历史部分留空）", t);
                return List.of();
            }
        }
    }
}
