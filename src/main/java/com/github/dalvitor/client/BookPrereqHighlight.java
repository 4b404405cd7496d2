/*
 * Keeps one shared highlight, a research key plus an end time 1800 ms after arm, in volatile
 * static fields. arm with an empty key clears it, and a null key is ignored. pulse turns the
 * remaining time into a brightness that fades out.
 */
package com.github.dalvitor.client;

/**
 * 研究节点的脉动高亮状态：记录被高亮的 key 与截止时间。
 */
final class BookPrereqHighlight {
    /** 高亮持续时间（毫秒）。 */
    private static final long DURATION_MS = 1800L;

    /** 高亮的 key 与截止时间。 */
    private static volatile String key = "";
    private static volatile long untilMs = 0L;

    private BookPrereqHighlight() {}

    static void arm(String newKey) {
        if (newKey == null) return;
        if (newKey.isEmpty()) {
            clear();
            return;
        }
        key = newKey;
        untilMs = System.currentTimeMillis() + DURATION_MS;
    }

    static void clear() {
        key = "";
        untilMs = 0L;
    }

    static long untilMs() { return untilMs; }

    /**
     * 以 250ms 为周期的 0.5 + 0.5·sin 波形，乘以剩余时间比例，结果夹在 [0, 1]——
     * 刚起步时最亮，快结束时几乎熄灭。
     * 未启动或已过期（{@code nowMs >= untilMs}）时返回 -1。
     */
    static double pulse(long nowMs) {
        long end = untilMs;
        // 0 means never armed or already cleared.
        if (end == 0L || nowMs >= end) return -1.0;
        long left = (end - nowMs);
        double fraction = (double) left / DURATION_MS;
        // The wave has a 250 ms period. For example, with 1500 ms left, 1500/250 = 6 gives a sine
        // of 0 and a wave of 0.5; the fraction is 0.833, so the result is about 0.417.
        double wave = 0.5 + 0.5 * Math.sin(2.0 * Math.PI * (left / 250.0));
        return Math.max(0.0, Math.min(1.0, fraction * wave));
    }

    static String currentKey() { return key; }
}
