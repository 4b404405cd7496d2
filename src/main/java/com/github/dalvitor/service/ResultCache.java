/*
 * Keeps solver results in memory per player, with each player's entries in its own bounded map
 * that drops the least recently used entry first. put creates a player's map on first use, get
 * looks up within that map, and evict or clear drop whole players. All maps share one capacity,
 * read live through a supplier, so setCapacity changes the limit for later puts and also trims
 * existing maps at once. The outer map is concurrent, and each per-player map is guarded by its
 * own lock.
 */
package com.github.dalvitor.service;

import com.github.dalvitor.ResearchSolver;
import com.github.dalvitor.config.SolveGoal;
import com.github.dalvitor.config.SolveMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;

/**
 * 求解结果内存缓存。
 *
 * <p>缓存按玩家 UUID 分组，每个玩家内部以 {@link Key} 索引：
 * <ul>
 *   <li>笔记摘要 {@code noteDigest}</li>
 *   <li>模式 + 目标是求解选项</li>
 *   <li>玩家知识值 {@code knowledge}：知识一变键即不同，旧条目不再命中，
 *       随 LRU 自然淘汰</li>
 * </ul>
 *
 * <p>每个玩家的容量相同（默认 8），LRU 淘汰。
 */
public final class ResultCache {
    /** 默认容量。 */
    public static final int DEFAULT_CAPACITY = 8;

    /** 每个玩家的容量，可热更新。 */
    private volatile int capacity;

    /** 玩家 → (Key → 结果)；用 ConcurrentHashMap 包外层保证跨玩家并发安全。 */
    private final Map<UUID, PlayerCache> perPlayer = new ConcurrentHashMap<>();

    public ResultCache() {
        this(DEFAULT_CAPACITY);
    }

    public ResultCache(int capacity) {
        this.capacity = checkCapacity(capacity);
    }

    /**
     * Rejects values below 1 with IllegalArgumentException; both the constructor and setCapacity
     * pass through here.
     */
    private static int checkCapacity(int c) {
        if (c < 1) {
            throw new IllegalArgumentException("capacity must be >= 1, got " + c);
        }
        return c;
    }

    public int capacity() {
        return capacity;
    }

    /** 热更新容量。改小时立即裁剪到新容量。 */
    public void setCapacity(int newCapacity) {
        // The field is set before trimming, so each map's eviction rule already uses the new
        // limit. Example: shrinking from 8 to 3 while a player holds 8 entries removes that
        // player's 5 least recently used.
        this.capacity = checkCapacity(newCapacity);
        if (!perPlayer.isEmpty()) {
            for (PlayerCache pc : perPlayer.values()) {
                pc.trimTo(capacity);
            }
        }
    }

    /** 命中即返回，未命中返回 null。 */
    public ResearchSolver.Result get(UUID player, Key key) {
        // A null player or key is treated as a miss rather than an error, and put likewise ignores
        // nulls without complaint.
        if (player == null || key == null) {
            return null;
        }
        PlayerCache pc = perPlayer.get(player);
        return pc == null ? null : pc.get(key);
    }

    public void put(UUID player, Key key, ResearchSolver.Result result) {
        if (player == null || key == null || result == null) {
            return;
        }
        // The new map receives a method reference to capacity, not its current value, so later
        // capacity changes also reach maps created earlier.
        perPlayer.computeIfAbsent(player, p -> new PlayerCache(this::capacity))
                .put(key, result);
    }

    /** 失效某个玩家的全部缓存。 */
    public void evict(UUID player) {
        if (player != null) {
            perPlayer.remove(player);
        }
    }

    /** 全清。 */
    public void clear() {
        perPlayer.clear();
    }

    /** 当前总条目数。 */
    public int size() {
        // Each player's count is taken under that player's lock, one at a time, so the total is
        // not an atomic snapshot while other threads write.
        int n = 0;
        for (PlayerCache pc : perPlayer.values()) {
            n += pc.size();
        }
        return n;
    }

    /** 玩家数。 */
    public int playerCount() {
        return perPlayer.size();
    }

    /**
     * 缓存键：笔记摘要、模式、目标与玩家知识值组成的四元组。
     *
     * @param noteDigest  笔记摘要
     * @param modeOrdinal 求解模式
     * @param goalOrdinal 求解目标（null 目标记为 0）
     * @param knowledge   玩家知识值（知识一变即不再命中）
     */
    public record Key(long noteDigest, int modeOrdinal, int goalOrdinal, long knowledge) {
        public static Key of(long noteDigest, SolveMode mode, SolveGoal goal, long knowledge) {
            // A null goal is stored as ordinal 0, the same value as the goal constant whose
            // ordinal is 0, so those two produce equal keys.
            return new Key(noteDigest, mode.ordinal(), goal == null ? 0 : goal.ordinal(), knowledge);
        }
    }

    /** 单玩家 LRU 缓存。 */
    private static final class PlayerCache {
        private final LinkedHashMap<Key, ResearchSolver.Result> map;
        private final IntSupplier capacity;

        PlayerCache(IntSupplier capacity) {
            this.capacity = capacity;
            // The true flag selects access order, so every get moves its entry to the newest end;
            // 16 and 0.75 are the usual initial size and load factor.
            this.map = new LinkedHashMap<Key, ResearchSolver.Result>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Key, ResearchSolver.Result> eldest) {
                    // Checked after each insertion and removes at most one eldest entry per put,
                    // which is why shrinking the capacity also needs trimTo.
                    return size() > PlayerCache.this.capacity.getAsInt();
                }
            };
        }

        /**
         * Reads are synchronized too, because a get on an access-ordered map reorders it.
         */
        synchronized ResearchSolver.Result get(Key key) {
            return map.get(key);
        }

        synchronized void put(Key key, ResearchSolver.Result v) {
            map.put(key, v);
        }

        synchronized int size() {
            return map.size();
        }

        /** 改容量时把"多余的最久未访问条目"裁掉。 */
        synchronized void trimTo(int cap) {
            // LinkedHashMap access-order：iteration 从最老到最新，
            // 直接删除超出部分的前若干个
            List<Key> toRemove = new ArrayList<>();
            for (Key k : map.keySet()) {
                toRemove.add(k);
            }
            // Keys are copied first so that removals do not disturb the iteration; when cap is at
            // least the size, excess is zero or negative and nothing is removed.
            int excess = map.size() - cap;
            for (int i = 0; i < excess && i < toRemove.size(); i++) {
                map.remove(toRemove.get(i));
            }
        }
    }
}
