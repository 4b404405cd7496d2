/*
 * Runs a per-player queue of research notes through the research table one at a time. start
 * gathers notes from the open table menu and both hands, drops those a quick preflight rejects,
 * stores a Job in JOBS under the player's UUID and calls advance. advance places the next note
 * into the note slot and starts AutoResearchService. The solve later reports through onNoteDone,
 * and through onNoteFailed for reasons, and onNoteDone schedules the next advance. The Job is
 * removed when the queue finishes, aborts, is stopped or the player logs out.
 */
package com.github.dalvitor.service;

import com.github.dalvitor.AutoResearchService;
import com.github.dalvitor.ResearchSolver;
import com.github.dalvitor.DalviTorResearch;
import com.github.dalvitor.config.SolveMode;
import com.github.dalvitor.network.Msg;
import com.github.dalvitor.network.SolverToastPacket;
import com.github.dalvitor.solver.PreFlightCheck;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import tc4revival.aspect.AspectCatalog;
import tc4revival.aspect.TCAspects;
import tc4revival.content.ResearchTableMenu;
import tc4revival.content.TCItems;
import tc4revival.research.KnowledgeSavedData;
import tc4revival.research.PlayerKnowledge;
import tc4revival.research.ResearchNote;
import tc4revival.research.ResearchNoteNbt;

/**
 * 服务端批量研究队列：取齐研究台里与手上的所有研究笔记，逐张放入笔记槽 + 自动研究，
 * 直到全部完成/中止。
 *
 * <p><b>链路</b>：
 * <pre>
 *   ① start(player)      → 收集研究台+手上研究笔记（预检拦截的跳过）→ JOBS[uuid]
 *   ② advance(player)    → 把下一张 ItemStack 移到笔记槽（槽内原笔记还给玩家）+ AutoResearchService.start
 *   ③ 单张求解结束        → onNoteDone(player, ok) → 下一 tick advance
 *   ④ index ≥ size        → finish
 *   ⑤ finish → 报最终统计给玩家（成功 + 失败数 + 总耗时）
 * </pre>
 *
 * <p><b>失败处理</b>：单张搜索失败直接推进下一张，不阻断队列；
 * 玩家关闭研究台 → 队列中止，已完成的笔记不回退。
 */
public final class BatchQueue {

    /** 内部任务结构（跨 advance 调用累积）。 */
    private static final class Job {
        final UUID uuid;
        final List<ItemStack> notes = new ArrayList<>();
        SolveMode mode = SolveMode.DEFAULT;
        /**
         * Number of notes already moved into the slot and started. advance increments it after
         * placing a note, so it also indexes the next note to take.
         */
        int index;
        /**
         * succeeded and failed are counted only by onNoteDone; onNoteFailed fills reason buckets
         * but does not touch failed.
         */
        int succeeded;
        int failed;
        long startedMs;
        /** 每种失败原因（lang key）→ 计数；由 {@link #onNoteFailed} 累计，结束时展示细分。 */
        final Map<String, Integer> failReasons = new LinkedHashMap<>();
        Phase phase = Phase.RUNNING;

        Job(UUID uuid) { this.uuid = uuid; }
    }

    private enum Phase { RUNNING, DONE }

    /**
     * One Job per player UUID. A new start is refused while that player's Job is RUNNING, and
     * every lookup checks phase as well as presence.
     */
    private static final ConcurrentHashMap<UUID, Job> JOBS = new ConcurrentHashMap<>();

    private BatchQueue() {}

    /** 当前玩家是否有正在跑的批量队列。 */
    public static boolean isRunning(ServerPlayer player) {
        Job j = JOBS.get(player.m_20148_());
        return j != null && j.phase == Phase.RUNNING;
    }

    /** 当前玩家队列剩余笔记数（无队列返 0）。 */
    public static int remaining(ServerPlayer player) {
        Job j = JOBS.get(player.m_20148_());
        // Clamped at zero. With 5 notes and index 2 it gives 3, so the note currently being solved
        // is not counted.
        return j == null ? 0 : Math.max(0, j.notes.size() - j.index);
    }

    /**
     * 扫描研究台 + 主/副手上的研究笔记，建立任务并启动第 1 张。
     *
     * @return 实收笔记数；0 时打印提示不启动（无可研究内容）
     */
    public static int start(ServerPlayer player) {
        if (isRunning(player)) {
            player.m_213846_(Msg.translatable("dalvitor.msg.batch.already_running"));
            return 0;
        }
        Collected c = collect(player);
        if (c.notes().isEmpty()) {
            // When every note was rejected by preflight, the skip reasons are reported instead of
            // the no-notes message, and no Job is created.
            if (!c.skipped().isEmpty()) {
                player.m_213846_(Msg.translatable(
                        "dalvitor.msg.batch.all_skipped", c.skipped().size()));
                reportSkipped(player, c.skipReasons());
            } else {
                player.m_213846_(Msg.translatable("dalvitor.msg.batch.no_notes"));
            }
            return 0;
        }
        Job job = new Job(player.m_20148_());
        job.notes.addAll(c.notes());
        // The solve mode is captured once here, so every note in this batch uses the mode that was
        // current at start.
        job.mode = DalviTorResearch.mode();
        job.startedMs = System.currentTimeMillis();
        // The Job must be in JOBS before advance runs, because advance looks it up there.
        JOBS.put(player.m_20148_(), job);
        // 被预检拒绝的笔记不入队列，给出具体跳过原因
        if (!c.skipped().isEmpty()) {
            player.m_213846_(Msg.translatable(
                    "dalvitor.msg.batch.skipped", c.skipped().size()));
            reportSkipped(player, c.skipReasons());
        }
        player.m_213846_(Msg.translatable(
                "dalvitor.msg.batch.started", job.notes.size()));
        advance(player);
        // The count returned is the queue size even if advance aborted on the first note, for
        // example because no note slot was found.
        return job.notes.size();
    }

    /** 扫研究台全部 slots + 主/副手上的研究笔记。
     *  <p>入队前先跑快速预检（{@link #screenNote}），被预检拦截的笔记
     *  按 advice 计原因、跳过、计为 skipped。
     */
    private static Collected collect(ServerPlayer player) {
        List<ItemStack> out = new ArrayList<>();
        List<ItemStack> skipped = new ArrayList<>();
        // 每种跳过原因 → 张数（用于 start 后给出"具体跳过原因"提示）
        Map<String, Integer> skipReasons = new LinkedHashMap<>();
        // Table slots are scanned only when the open menu is a ResearchTableMenu. The two hand
        // stacks are added afterwards either way, so table notes come first in the queue.
        if (player.f_36096_ instanceof ResearchTableMenu m) {
            for (Slot s : m.f_38839_) {
                ItemStack stack = s.m_7993_();
                if (isNote(stack)) out.add(stack);
            }
        }
        addIfNote(out, player.m_21205_());
        addIfNote(out, player.m_21206_());
        // 跑预检——只保留未被拦截的；被拦截的进 skipped（按 advice 计数）
        List<ItemStack> keep = new ArrayList<>();
        for (ItemStack s : out) {
            String reason = screenNote(player, s);
            if (reason == null) {
                keep.add(s);
            } else {
                skipped.add(s);
                skipReasons.merge(reason, 1, Integer::sum);
            }
        }
        // The three results are unmodifiable copies. skipReasons maps each advice key to a count,
        // so two notes blocked on the span advice give a single entry with value 2.
        return new Collected(List.copyOf(keep), List.copyOf(skipped), Map.copyOf(skipReasons));
    }

    /** 对给定笔记跑一次快速预检 → 被拦截时返回 advice，否则 null（可解）。
     *  读不出笔记/无快照/出错返 null（不挡，交给求解入口自行处理）。 */
    private static String screenNote(ServerPlayer player, ItemStack note) {
        // A note is skipped only when quickScreen returns a blocked report. An unreadable note, a
        // missing knowledge snapshot, a null report or any RuntimeException all keep the note in
        // the queue.
        try {
            AspectCatalog catalog = TCAspects.catalog();
            Optional<ResearchNote> n =
                    ResearchNoteNbt.read(note.m_41783_(), catalog).note();
            if (n.isEmpty()) return null;
            PlayerKnowledge snap =
                    KnowledgeSavedData.get(player.m_20194_())
                            .snapshot(player.m_20148_()).orElse(null);
            if (snap == null) return null;
            PreFlightCheck.Report r =
                    ResearchSolver.quickScreen(n.get(), catalog, snap);
            if (r == null || !r.blocked()) return null;
            return r.advice();   // advice 本身就是 lang key
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** 把每种跳过原因（lang key）翻译成具体提示 —— 让用户知道哪一类笔记被跳过。 */
    private static void reportSkipped(ServerPlayer player, Map<String, Integer> reasons) {
        for (var e : reasons.entrySet()) {
            player.m_213846_(Msg.translatable(
                    "dalvitor.msg.batch.skip_reason",
                    e.getValue(), Msg.translatable(e.getKey()).getString()));
        }
    }

    private static void addIfNote(List<ItemStack> out, ItemStack s) {
        if (isNote(s)) out.add(s);
    }

    /** 是否为研究笔记类 ItemStack（普通/未知 均收）。 */
    private static boolean isNote(ItemStack s) {
        if (s == null || s.m_41619_()) return false;
        Item it = s.m_41720_();
        // Both research note items are matched by identity against their registry entries, and
        // null or m_41619_ stacks are rejected.
        return it == TCItems.RESEARCH_NOTES.get()
                || it == TCItems.UNKNOWN_RESEARCH_NOTES.get();
    }

    /**
     * 推进到下一张笔记：把下一张笔记移入笔记槽（槽内原笔记还给玩家）并发起求解；队列走完则 finish，
     * 研究台关闭或找不到笔记槽则中止。
     *
     * @return 是否已发起下一张笔记的求解
     */
    public static boolean advance(ServerPlayer player) {
        Job job = JOBS.get(player.m_20148_());
        if (job == null || job.phase != Phase.RUNNING) return false;
        // When m_213877_ is true, or the level from m_9236_ is absent or has f_46443_ set, the Job
        // is dropped with no message or final report.
        if (player.m_213877_() || player.m_9236_() == null || player.m_9236_().f_46443_) {
            JOBS.remove(player.m_20148_());
            return false;
        }
        // The end-of-queue check comes before the menu check, so the summary is still reported
        // when the table is no longer open.
        if (job.index >= job.notes.size()) {
            finish(player, job);
            return false;
        }
        if (!(player.f_36096_ instanceof ResearchTableMenu m)) {
            // 关闭研究台 → 中止
            player.m_213846_(Msg.translatable("dalvitor.msg.batch.table_closed"));
            abort(player, job);
            return false;
        }
        ItemStack nextNote = job.notes.get(job.index);
        Optional<Slot> slot = LegacyNote.findNoteSlot(m);
        if (slot.isEmpty()) {
            player.m_213846_(Msg.translatable("dalvitor.msg.batch.no_slot"));
            abort(player, job);
            return false;
        }
        // The note is moved from where it lies into the slot; the note the slot held (the last one
        // solved) goes back to the player.
        ItemStack previous = slot.get().m_7993_();
        slot.get().m_5852_(nextNote.m_41620_(1));
        if (!previous.m_41619_()) player.m_150109_().m_150079_(previous);
        // index is bumped before the progress message, so the first note reports 1 of N along with
        // the succeeded and failed counts so far.
        job.index += 1;
        player.m_213846_(Msg.translatable(
                "dalvitor.msg.batch.progress",
                job.index, job.notes.size(), job.succeeded, job.failed));
        // advance returns right after starting the solve and is re-entered only through
        // onNoteDone, so the queue moves one note per completed solve.
        AutoResearchService.start(player, job.mode);
        return true;   // 已发起当前笔记的搜索，等回调 onNoteDone
    }

    /**
     * 单张求解结束时调用（成功/失败）：计数并安排推进到下一张。
     */
    public static void onNoteDone(ServerPlayer player, boolean success) {
        Job job = JOBS.get(player.m_20148_());
        if (job == null || job.phase != Phase.RUNNING) return;
        // The counts are updated first. advance is then deferred through execute on f_8924_, so
        // the next note starts from a later task and not from inside this callback.
        if (success) job.succeeded += 1;
        else job.failed += 1;
        // 交给服务端主线程稍后推进下一张
        player.f_8924_.execute(() -> advance(player));
    }

    /**
     * 单张求解失败时调用，把 lang key 原因记入失败桶。
     * 无运行中的 job 或原因为空时无副作用。
     */
    public static void onNoteFailed(ServerPlayer player, String reasonKey) {
        Job job = JOBS.get(player.m_20148_());
        if (job == null || job.phase != Phase.RUNNING) return;
        if (reasonKey != null && !reasonKey.isEmpty()) {
            // failReasons is a LinkedHashMap, so reasons keep first-seen order, and finish prints
            // them in that order.
            job.failReasons.merge(reasonKey, 1, Integer::sum);
        }
    }

    private static void finish(ServerPlayer player, Job job) {
        // The Job is removed before any message is sent, so isRunning already reports false while
        // the summary goes out.
        job.phase = Phase.DONE;
        JOBS.remove(player.m_20148_());
        // Elapsed time is wall-clock milliseconds since start. It covers the whole batch,
        // including the gaps between solves.
        long dt = System.currentTimeMillis() - job.startedMs;
        player.m_213846_(Msg.translatable(
                "dalvitor.msg.batch.finished",
                job.succeeded, job.failed, job.notes.size(), dt));
        // 结束时弹一条本地化 toast
        SolverToastPacket
                .success(Msg.toastSuccess(
                        String.valueOf(job.succeeded), job.succeeded + job.failed))
                .sendTo(player);
        // 按失败原因分桶打印
        for (var entry : job.failReasons.entrySet()) {
            player.m_213846_(Msg.translatable(
                    "dalvitor.msg.batch.fail_reason",
                    entry.getValue(), Msg.translatable(entry.getKey()).getString()));
        }
    }

    private static void abort(ServerPlayer player, Job job) {
        // abort reports how far the queue got, using index (the notes already placed) against the
        // total.
        job.phase = Phase.DONE;
        JOBS.remove(player.m_20148_());
        player.m_213846_(Msg.translatable(
                "dalvitor.msg.batch.aborted", job.succeeded, job.failed, job.index, job.notes.size()));
    }

    /** 玩家下线 → 清队列。 */
    public static void onPlayerLogout(ServerPlayer player) {
        JOBS.remove(player.m_20148_());
    }

    /** 强制清队列。 */
    public static void stop(ServerPlayer player) {
        Job j = JOBS.get(player.m_20148_());
        if (j != null) {
            // Unlike abort and finish, stop sends no message to the player.
            j.phase = Phase.DONE;
            JOBS.remove(player.m_20148_());
        }
    }

    /** 收集结果：要研究的笔记、被快速预检拒绝的笔记、各种跳过原因 → 张数。 */
    private record Collected(List<ItemStack> notes, List<ItemStack> skipped,
                             Map<String, Integer> skipReasons) {}
}
