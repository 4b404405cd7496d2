package com.github.dalvitor.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 全自动研究门禁的纯函数决策：配置了前置研究时，任一前置完成即解锁。
 */
public final class GateDecision {

    /**
     * 研究进度快照。
     *
     * @param done 已完成研究名集合；{@code null} 按空集。
     */
    public record State(Set<String> done) {
        public State {
            // Set.copyOf detaches the snapshot from the caller's set and throws on null elements.
            done = done == null ? Set.of() : Set.copyOf(done);
        }
    }

    private GateDecision() {
    }

    /**
     * {@code required} 中任一前置研究在 {@code state} 中已完成即解锁；
     * {@code required} 为 {@code null} 或空时返回 {@code allowWhenEmpty}。
     *
     * @param state    玩家研究进度快照（{@code null} 按空集）。
     * @param required 前置研究名列表。
     * @return 是否解锁。
     */
    public static boolean unlocked(State state, List<String> required, boolean allowWhenEmpty) {
        // When nothing is configured, the caller decides through allowWhenEmpty.
        if (required == null || required.isEmpty()) {
            return allowWhenEmpty;
        }
        Set<String> done = state == null ? Set.of() : state.done();
        for (String k : required) {
            // Entries are trimmed before lookup, so " a " in required matches "a" in done. Null or
            // blank entries never unlock.
            if (k != null && !k.trim().isEmpty() && done.contains(k.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 尚未完成的前置研究名（去首尾空白、跳过空项，顺序同 {@code required}）。
     *
     * @param state    玩家研究进度快照。
     * @param required 前置研究名列表。
     * @return 缺失的前置研究；未配置时为空。
     */
    public static List<String> missing(State state, List<String> required) {
        if (required == null || required.isEmpty()) {
            return List.of();
        }
        Set<String> done = state == null ? Set.of() : state.done();
        List<String> out = new ArrayList<>();
        for (String k : required) {
            if (k == null || k.trim().isEmpty()) continue;
            String t = k.trim();
            // Duplicates in required are kept, so a missing entry listed twice appears twice.
            if (!done.contains(t)) out.add(t);
        }
        // The returned list is immutable.
        return List.copyOf(out);
    }

}
