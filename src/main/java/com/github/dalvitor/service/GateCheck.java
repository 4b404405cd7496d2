/*
 * Decides whether a player may start an automatic research solve and, if so, gathers what the
 * solve needs. check runs the preconditions in a fixed order and returns the first failing code.
 * validate calls check and turns a rejection into a chat message; otherwise it re-reads the open
 * table, the note and the knowledge snapshot into a Context. revealUnknownAspects marks the
 * aspects in a note's grid as known. handleNoteComplete, which JobExecutor calls when a note
 * finishes, clears a legacy-key note and sends the completion message and toast.
 */
package com.github.dalvitor.service;

import com.github.dalvitor.DalviTorResearch;
import com.github.dalvitor.network.Msg;
import com.github.dalvitor.network.SolverToastPacket;
import com.github.dalvitor.solver.SolveFailure;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import tc4revival.aspect.AspectCatalog;
import tc4revival.aspect.TCAspects;
import tc4revival.content.ResearchTableBlockEntity;
import tc4revival.content.ResearchTableMenu;
import tc4revival.research.KnowledgeSavedData;
import tc4revival.research.PlayerKnowledge;
import tc4revival.research.ResearchNote;

/**
 * 全自动研究门禁：激活/执行前的统一校验与上下文组装。
 *
 * <p>顺序：拒绝校验 → 取研究表与要素目录 → 取笔记 → 取知识快照。</p>
 */
public final class GateCheck {

    private GateCheck() {
    }

    /** 拒绝结果：仅携带拒绝码。 */
    public record Rejected(SolveFailure.Code reason) {
    }

    /**
     * 校验通过后的上下文。
     *
     * @param table   当前打开的研究表。
     * @param catalog 要素目录。
     * @param data    知识 SavedData 句柄。
     * @param note    当前笔记。
     * @param snap    玩家当前知识快照。
     */
    public record Context(ResearchTableBlockEntity table, AspectCatalog catalog,
                          KnowledgeSavedData data, ResearchNote note, PlayerKnowledge snap) {
        /** 笔记为 {@code null} 时视为已完成。 */
        public boolean alreadyComplete() {
            return note == null;
        }
    }

    /**
     * 校验主入口：任一前置不满足时向玩家发送拒绝消息并返回 {@code null}；全部通过返回完整 {@link Context}。
     * 知识快照缺失时抛 {@code IllegalStateException("KNOWLEDGE_UNAVAILABLE")}。
     *
     * @param player 服务端玩家。
     * @return 通过为 {@link Context}；拒绝为 {@code null}。
     */
    public static Context validate(ServerPlayer player) {
        // check must run first, because the cast and both orElseThrow calls below depend on the
        // conditions it has just confirmed.
        SolveFailure.Code reject = check(player);
        if (reject != null) {
            // 研究未解锁时列出缺少的前置研究；无缺失项则回退到通用拒绝文案。
            if (reject == SolveFailure.Code.RESEARCH_NOT_UNLOCKED) {
                var missing = ResearchGate.missing(player);
                // Example: a missing list of [A, B] gives researchGateLocked("A / B").
                player.m_213846_(missing.isEmpty()
                        ? Msg.gateRejected(reject)
                        : Msg.researchGateLocked(describeMissing(missing)));
            } else {
                player.m_213846_(Msg.gateRejected(reject));
            }
            // null is the caller's only sign of rejection; the reason has already been sent to the
            // player.
            return null;
        }
        // The cast holds because check returns null only after its instanceof test has passed.
        ResearchTableBlockEntity table = ((ResearchTableMenu) player.f_36096_).table();
        AspectCatalog catalog = TCAspects.catalog();
        Optional<ResearchNote> noteOpt = NoteReader.readFrom(table, catalog);
        // check has just found a note in the same table, so a value is expected here. The table,
        // catalog and note are read again rather than carried over from check.
        ResearchNote note = noteOpt.orElseThrow();
        // 旧版密钥格式（key 无法解析为 ResourceLocation）只记录日志，笔记在完成时消耗。
        if (LegacyNote.isLegacyKey(note.key())) {
            DalviTorResearch.LOGGER.info("[DalviTor] 笔记 {} 为旧版密钥格式，启用崩溃绕过模式", note.key());
        }
        KnowledgeSavedData data = KnowledgeSavedData.get(player.m_20194_());
        // The snapshot is fetched a second time after check. If it is absent now, validate throws
        // instead of returning null.
        PlayerKnowledge snap = data.snapshot(player.m_20148_())
                .orElseThrow(() -> new IllegalStateException("KNOWLEDGE_UNAVAILABLE"));
        return new Context(table, catalog, data, note, snap);
    }

    /**
     * 前置校验：研究表打开 / 研究已解锁 / 表中有笔记 / 笔记未完成 / 知识快照可用。
     *
     * @param player 服务端玩家。
     * @return 通过为 {@code null}；否则为对应失败码。
     */
    public static SolveFailure.Code check(ServerPlayer player) {
        // Each test assumes the earlier ones passed: the menu test guards the cast below, and the
        // first failure wins.
        if (!(player.f_36096_ instanceof ResearchTableMenu)) {
            return SolveFailure.Code.NO_RESEARCH_TABLE_OPEN;
        }
        if (!ResearchGate.isUnlocked(player)) {
            return SolveFailure.Code.RESEARCH_NOT_UNLOCKED;
        }
        ResearchTableBlockEntity table = ((ResearchTableMenu) player.f_36096_).table();
        AspectCatalog catalog = TCAspects.catalog();
        Optional<ResearchNote> noteOpt = NoteReader.readFrom(table, catalog);
        if (noteOpt.isEmpty()) {
            return SolveFailure.Code.NO_NOTE_IN_TABLE;
        }
        // Complete notes are rejected, so validate only builds a Context from an incomplete note.
        if (noteOpt.get().complete()) {
            return SolveFailure.Code.NOTE_ALREADY_COMPLETE;
        }
        // 只判断快照是否可用，validate 会再取一次。
        KnowledgeSavedData data = KnowledgeSavedData.get(player.m_20194_());
        if (data.snapshot(player.m_20148_()).isEmpty()) {
            return SolveFailure.Code.KNOWLEDGE_UNAVAILABLE;
        }
        return null;
    }

    /**
     * 把笔记网格中用到的要素一次性标记为已知；有新发现时给玩家发一条提示。
     */
    public static void revealUnknownAspects(ServerPlayer player, KnowledgeSavedData data,
                                            AspectCatalog catalog, ResearchNote note) {
        // The LinkedHashSet merges an aspect that appears in several cells and keeps the grid's
        // iteration order.
        Set<String> gridAspects = new LinkedHashSet<>();
        for (ResearchNote.Cell cell : note.grid().values()) {
            if (cell.aspect() != null) gridAspects.add(cell.aspect());
        }
        // This early return skips the knowledge update when no cell holds an aspect.
        if (gridAspects.isEmpty()) return;
        // discover 返回本次新发现的要素，拼成字符串带出 lambda。
        final String[] discoveredRef = {""};
        data.update(player.m_20148_(), k -> k, k -> {
            Set<String> discovered = AspectUtils.discover(gridAspects, catalog, k);
            discoveredRef[0] = String.join(", ", discovered);
            return null;
        });
        if (!discoveredRef[0].isEmpty()) {
            // The count comes from splitting the joined text. Example: discovered {a, b} gives "a,
            // b", which splits into 2 parts. The emptiness test above keeps a result with no tags
            // from being counted as 1.
            int count = discoveredRef[0].split(", ").length;
            player.m_213846_(Msg.discoveredAspects(count, discoveredRef[0]));
        }
    }

    /**
     * 笔记完成的统一出口：旧版密钥笔记先从研究表中清掉，再发送完成消息与 toast。
     */
    public static void handleNoteComplete(ServerPlayer player, ResearchNote note) {
        // legacy also selects the wording of the message and the toast, so it is computed for
        // every note, not only when a slot is cleared.
        boolean legacy = LegacyNote.isLegacyKey(note.key());
        // The slot is cleared only while the player still has a research table menu open;
        // otherwise only the messages are sent.
        if (legacy && player.f_36096_ instanceof ResearchTableMenu tableMenu) {
            Optional<Slot> noteSlot = LegacyNote.consumeNoteSlot(tableMenu);
            noteSlot.ifPresent(slot -> slot.m_5852_(ItemStack.f_41583_));
            DalviTorResearch.LOGGER.info("[DalviTor] 旧版密钥笔记 {} 已完成，已消耗笔记绕过本体崩溃路径", note.key());
        }
        player.m_213846_(Msg.noteComplete(legacy));
        SolverToastPacket.success(Msg.toastNoteComplete(legacy)).sendTo(player);
    }

    /** 把缺失的前置研究名用 " / " 连接；null 或空返回空串。 */
    private static String describeMissing(List<String> missing) {
        // validate only calls this with a non-empty list. Example: [A, B, C] yields "A / B / C".
        if (missing != null && !missing.isEmpty()) {
            return String.join(" / ", missing);
        }
        return "";
    }
}
