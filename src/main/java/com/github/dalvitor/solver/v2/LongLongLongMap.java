/*
 * Maps long keys to a long value and a long stamp using open addressing with linear probing over
 * parallel slot arrays. Reads, writes and rehashing all search through probe. Writes first grow
 * and rehash once the threshold is reached, so an EMPTY slot always remains and probing ends.
 */
package com.github.dalvitor.solver.v2;

import java.util.Arrays;

/**
 * long 键 + long 值（附带 long stamp）的开放寻址哈希表。
 *
 * <p>冲突：线性探测。Load factor 控制：达到 7/10 触发 resize。
 *
 * <p>{@code size} 字段跟踪活跃条目数。{@code capacity} 是数组长度（2 的幂 ≥ 4）。
 *
 * <p>{@code putStamped(key, value, stamp)} + {@code stamp(key)} 为每个条目额外存取一个 stamp。
 */
public final class LongLongLongMap {

    private long[] keys;
    private long[] values;
    private long[] stamps;
    private byte[] states;
    private int capacity;
    private int size;
    private int mask;
    /**
     * Equals floor(capacity * 0.7); with capacity 4 it is 2, so the third new key triggers growth
     * to 8.
     */
    private int resizeThreshold;

    private static final byte EMPTY = 0;
    private static final byte USED = 1;
    private static final byte DELETED = 2;

    public LongLongLongMap(int initialCapacity) {
        // Rounds up to a power of two, at least 4: 10 gives 16, 0 gives 4.
        int cap = nextPow2(Math.max(4, initialCapacity));
        keys = new long[cap];
        values = new long[cap];
        stamps = new long[cap];
        states = new byte[cap];
        this.capacity = cap;
        this.mask = cap - 1;
        this.size = 0;
        this.resizeThreshold = (int) (cap * 0.7);
    }

    private static int nextPow2(int v) {
        int n = 1;
        while (n < v) n <<= 1;
        return n;
    }

    public void clear() {
        // Only states are reset; stale keys and values become unreachable and capacity is kept.
        Arrays.fill(states, EMPTY);
        size = 0;
    }

    public int size() { return size; }
    public int capacity() { return capacity; }

    public boolean contains(long key) {
        int idx = probe(key, false);
        return idx >= 0 && states[idx] == USED;
    }

    public long getOrDefault(long key, long defaultValue) {
        int idx = probe(key, false);
        if (idx >= 0 && states[idx] == USED) return values[idx];
        return defaultValue;
    }

    public void put(long key, long value) {
        putStamped(key, value, 0L);
    }

    /**
     * 带 stamp 写入：覆盖已有条目的 value 与 stamp。stamp 可经 {@link #stamp(long)} 读回。
     */
    public void putStamped(long key, long value, long stamp) {
        // Checked before probing, so growth can fire even when an existing key is only
        // overwritten.
        if (size >= resizeThreshold) resize();
        int idx = probe(key, true);
        if (states[idx] != USED) {
            states[idx] = USED;
            keys[idx] = key;
            size++;
        }
        values[idx] = value;
        stamps[idx] = stamp;
    }

    /**
     * Returns -1 when the key is absent; entries written through put carry stamp 0.
     */
    public long stamp(long key) {
        int idx = probe(key, false);
        if (idx >= 0 && states[idx] == USED) return stamps[idx];
        return -1L;
    }

    private void resize() {
        int oldCap = capacity;
        long[] oldKeys = keys;
        long[] oldValues = values;
        byte[] oldStates = states;
        long[] oldStamps = stamps;

        int newCap = oldCap << 1;
        this.capacity = newCap;
        this.mask = newCap - 1;
        this.keys = new long[newCap];
        this.values = new long[newCap];
        this.stamps = new long[newCap];
        this.states = new byte[newCap];
        this.resizeThreshold = (int) (newCap * 0.7);
        this.size = 0;

        for (int i = 0; i < oldCap; i++) {
            if (oldStates[i] == USED) {
                long k = oldKeys[i];
                int idx = probe(k, true);
                states[idx] = USED;
                keys[idx] = k;
                values[idx] = oldValues[i];
                stamps[idx] = oldStamps[i];
                size++;
            }
        }
    }

    /**
     * Walks forward from the masked hash with wraparound; returns the matching USED slot, else the
     * first EMPTY slot on insert or -1 on lookup.
     */
    private int probe(long key, boolean forInsert) {
        int h = spread(key);
        int idx = h & mask;
        while (true) {
            byte s = states[idx];
            if (s == EMPTY) return forInsert ? idx : -1;
            if (s == USED && keys[idx] == key) return idx;
            idx = (idx + 1) & mask;
        }
    }

    private static int spread(long h) {
        // Multiplies by a fixed odd constant and folds high bits into low, so masked indexes
        // depend on every key bit.
        h = h * 0x9E3779B97F4A7C15L;
        return (int) (h ^ (h >>> 32));
    }

    public long[] keys() {
        // Order follows slots, not insertion; values() walks slots the same way, so indexes pair
        // up until the map changes.
        long[] out = new long[size];
        int j = 0;
        for (int i = 0; i < capacity; i++) {
            if (states[i] == USED) out[j++] = keys[i];
        }
        return out;
    }

    public long[] values() {
        long[] out = new long[size];
        int j = 0;
        for (int i = 0; i < capacity; i++) {
            if (states[i] == USED) out[j++] = values[i];
        }
        return out;
    }
}
