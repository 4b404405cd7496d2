/*
 * Decides whether a player passes the research gate. The required keys come from Tc4Config,
 * trimmed and with blanks dropped, or from the built-in default. A player's verdict comes from
 * GateDecision, given the research markers in their stored knowledge snapshot. requiredAny and the
 * empty-list policy are re-read from config on every call, and failed reads become the locked
 * answer or a fallback value instead of an exception.
 */
package com.github.dalvitor.service;

import com.github.dalvitor.DalviTorResearch;
import com.github.dalvitor.config.Tc4Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

import tc4revival.research.KnowledgeSavedData;
import tc4revival.research.PlayerKnowledge;

/**
 * 研究门禁系统：通过若干研究 key 控制哪些自动化功能可用。
 *
 * <p>核心接口：
 * <ul>
 *   <li>{@link #requiredAny()} —— 返回当前生效的"任一即可解锁"研究 key 清单，
 *       取自配置，配置为空或不可读时回退到默认清单</li>
 *   <li>{@link #isUnlocked(ServerPlayer)} —— 玩家是否已通过门禁。</li>
 *   <li>{@link #missing(ServerPlayer)} —— 还差哪些研究 key 才能通过门禁，
 *       便于在门禁界面列表展示。</li>
 * </ul>
 */
public final class ResearchGate {
    /** 内置默认研究门禁——自动化研究。 */
    private static final List<String> DEFAULT_REQUIRE_ANY = List.of("DALVITOR_AUTOMATIC_RESEARCH");

    /** 配置不可读时，空清单是否视为放行。 */
    private static final boolean DEFAULT_ALLOW_WHEN_EMPTY = true;

    private ResearchGate() {
    }

    /**
     * Example: config [" A ", "", null] gives [A]; a config that is null, empty, all blank, or
     * that throws while being read gives the default list.
     */
    public static List<String> requiredAny() {
        try {
            List<String> cfg = Tc4Config.get().gateRequiredAny();
            if (cfg == null || cfg.isEmpty()) {
                return DEFAULT_REQUIRE_ANY;
            }
            List<String> cleaned = new ArrayList<>();
            for (String s : cfg) {
                if (s == null || s.trim().isEmpty()) {
                    continue;
                }
                cleaned.add(s.trim());
            }
            return cleaned.isEmpty() ? DEFAULT_REQUIRE_ANY : List.copyOf(cleaned);
        } catch (Throwable t) {
            DalviTorResearch.LOGGER.debug("[DalviTor] 读取研究门禁配置失败，使用默认清单", t);
            return DEFAULT_REQUIRE_ANY;
        }
    }

    /**
     * 检查玩家是否拥有任一所需研究。读取失败或无知识快照时返回 false，
     * 由上层走"未解锁"分支。
     */
    public static boolean isUnlocked(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        List<String> required = requiredAny();
        if (required.isEmpty()) {
            return allowWhenEmpty();
        }
        try {
            PlayerKnowledge snap = KnowledgeSavedData.get(player.m_20194_())
                    .snapshot(player.m_20148_())
                    .orElse(null);
            // A player with no stored snapshot counts as locked, whatever the empty-list policy
            // says.
            if (snap == null) {
                return false;
            }
            // The verdict is delegated to GateDecision with the player's marker set, the required
            // list and the current empty-list policy.
            return GateDecision.unlocked(
                    new GateDecision.State(snap.researchMarkers()),
                    required,
                    allowWhenEmpty());
        } catch (Throwable t) {
            DalviTorResearch.LOGGER.warn("[DalviTor] 研究门禁检查异常，按未解锁处理", t);
            return false;
        }
    }

    /**
     * Reads the policy from config on each call and falls back to the built-in constant only when
     * that read throws.
     */
    private static boolean allowWhenEmpty() {
        try {
            return Tc4Config.get().gateAllowWhenEmpty();
        } catch (Throwable t) {
            return DEFAULT_ALLOW_WHEN_EMPTY;
        }
    }

    /** 还差哪些研究 key 才能放行；已通过返回空。 */
    public static List<String> missing(ServerPlayer player) {
        List<String> required = requiredAny();
        // A player who passes reports nothing missing; isUnlocked reads the snapshot, and the
        // lookup below reads it a second time.
        if (required.isEmpty() || isUnlocked(player)) {
            return List.of();
        }
        try {
            PlayerKnowledge snap = KnowledgeSavedData.get(player.m_20194_())
                    .snapshot(player.m_20148_())
                    .orElse(null);
            // A missing snapshot is treated as holding no markers, so every required key goes to
            // GateDecision.missing.
            Set<String> done = snap == null ? Set.of() : snap.researchMarkers();
            return GateDecision.missing(new GateDecision.State(done), required);
        } catch (Throwable t) {
            return List.copyOf(required);
        }
    }

    /** 返回研究 key 的显示名：key 原样，为空时返回 "?"。 */
    public static String displayName(String key) {
        return key == null || key.isEmpty() ? "?" : key;
    }
}
