/*
 * Writes or removes, in one pass, every research key from ResearchGate.requiredAny() in a player's
 * stored knowledge, and reads which of those keys the player already holds. grant and revoke each
 * run their loop inside KnowledgeSavedData.update and collect keys into a local list, which is
 * copied once the update returns. Any Throwable is logged and turned into an empty list instead of
 * reaching the caller. doneKeys only reads a snapshot and never writes.
 */
package com.github.dalvitor.service;

import com.github.dalvitor.DalviTorResearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

import tc4revival.research.KnowledgeSavedData;
import tc4revival.research.PlayerKnowledge;
import tc4revival.research.ResearchCatalogs;
import tc4revival.research.ResearchProgression;

/**
 * 一键研究服务：将某玩家的门禁研究标记一次性写入或移除，提供两个操作：
 *
 * <ul>
 *   <li>{@link #grant(ServerPlayer)} —— 把 {@link ResearchGate#requiredAny()}
 *       清单里的标记调用 {@code completeTrusted} 写入，已有的跳过</li>
 *   <li>{@link #revoke(ServerPlayer)} —— 把清单里所有标记通过
 *       {@link PlayerKnowledge#forgetResearch} 移除，用于回滚</li>
 * </ul>
 *
 * <p>两者均同步写入并返回新增/被移除的标记列表。
 * 调用失败时不抛出，仅在日志记录并返回空列表。
 */
public final class OneClickResearch {
    /**
     * No instances; every operation is static.
     */
    private OneClickResearch() {
    }

    /**
     * 把门禁清单里的所有研究标记一次性写入玩家 PlayerKnowledge。
     *
     * @return 实际新增的研究 key 列表（已解锁的会被跳过，不在结果里出现）
     */
    public static List<String> grant(ServerPlayer player) {
        if (player == null) {
            return List.of();
        }
        // Filled from inside the update callback, and only with keys whose completion result is
        // present: with required [A, B] and a result only for B, the returned list is [B].
        List<String> granted = new ArrayList<>();
        try {
            KnowledgeSavedData data = KnowledgeSavedData.get(player.m_20194_());
            ResearchProgression progression = ResearchCatalogs.progression();
            // The callback loops over the required list in order against the one knowledge object
            // that update hands it; its null return value is not used here.
            data.update(player.m_20148_(), bound -> bound, knowledge -> {
                for (String key : ResearchGate.requiredAny()) {
                    Optional<ResearchProgression.Completion> done =
                            progression.completeTrusted(knowledge, key, true);
                    if (done.isPresent()) {
                        granted.add(key);
                    }
                }
                return null;
            });
        } catch (Throwable t) {
            DalviTorResearch.LOGGER.warn("[DalviTor] 一键研究失败（按未解锁处理）", t);
            return List.of();
        }
        if (!granted.isEmpty()) {
            DalviTorResearch.LOGGER.info("[DalviTor] 已为玩家 {} 一键解锁研究：{}",
                    player.m_36316_().getName(), String.join(", ", granted));
        }
        // The copy is unmodifiable and separate from the list the callback filled.
        return List.copyOf(granted);
    }

    /** 把门禁清单里的标记从 PlayerKnowledge 里移除，用于回滚。 */
    public static List<String> revoke(ServerPlayer player) {
        if (player == null) {
            return List.of();
        }
        List<String> revoked = new ArrayList<>();
        try {
            KnowledgeSavedData data = KnowledgeSavedData.get(player.m_20194_());
            data.update(player.m_20148_(), bound -> bound, knowledge -> {
                for (String key : ResearchGate.requiredAny()) {
                    // Only keys that forgetResearch reports as removed are collected, so keys the
                    // player never had stay out of the result.
                    if (knowledge.forgetResearch(key)) {
                        revoked.add(key);
                    }
                }
                return null;
            });
        } catch (Throwable t) {
            DalviTorResearch.LOGGER.warn("[DalviTor] 撤销研究失败", t);
            return List.of();
        }
        return List.copyOf(revoked);
    }

    /** 玩家是否已通过研究门禁。 */
    public static boolean alreadyUnlocked(ServerPlayer player) {
        return ResearchGate.isUnlocked(player);
    }

    /** 返回该玩家已完成的门禁研究 key（用于诊断显示）。 */
    public static List<String> doneKeys(ServerPlayer player) {
        if (player == null) {
            return List.of();
        }
        // Read-only path: a missing snapshot or any exception yields an empty list, and the result
        // keeps the order of the required list.
        try {
            PlayerKnowledge snap = KnowledgeSavedData.get(player.m_20194_())
                    .snapshot(player.m_20148_())
                    .orElse(null);
            if (snap == null) {
                return List.of();
            }
            return ResearchGate.requiredAny().stream()
                    .filter(snap.researchMarkers()::contains)
                    .toList();
        } catch (Throwable t) {
            return List.of();
        }
    }
}
