/*
 * Applies solver step lists to a research table a little at a time, with one job per player UUID.
 * enqueue stores a job. tick, called once per server tick, runs advance on each job. advance
 * checks that the same table is still open, counts down the cooldown, polls one step and runs it
 * through executeStep, then re-reads the note to detect completion or removal. Jobs that end are
 * removed inside the loop and reported to BatchQueue and ContinuousMode. When a placement fails
 * and the aspect's pool is empty, executeStep can splice a synthesis plan ahead of it, up to
 * retryLimit times in a row.
 */
package com.github.dalvitor.service;

import com.github.dalvitor.ResearchSolver;
import com.github.dalvitor.DalviTorResearch;
import com.github.dalvitor.config.Tc4Config;
import com.github.dalvitor.network.Msg;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

import tc4revival.aspect.AspectCatalog;
import tc4revival.aspect.TCAspects;
import tc4revival.content.ResearchTableBlockEntity;
import tc4revival.content.ResearchTableMenu;
import tc4revival.research.KnowledgeSavedData;
import tc4revival.research.ResearchNote;

/** 增量执行器：每 tick 为每个在飞作业推进至多一步。 */
public final class JobExecutor {

    private static final int MAX_RETRY_PER_STEP = 2;

    /** 单步失败时的最大重试次数，取自配置并限制在 0..16。 */
    private static int retryLimit() {
        // Example: a configured 20 becomes 16 and -3 becomes 0. A limit of 0 turns off synthesis
        // retries.
        int cfg = Tc4Config.get().execution.maxRetriesPerStep;
        return Math.max(0, Math.min(cfg, 16));
    }

    /** 单个求解作业：步骤队列 + 当前冷却 + 已重试次数。 */
    static final class Job {
        final ServerPlayer player;
        final ResearchTableBlockEntity table;
        /**
         * Consumed from the front by poll; executeStep may push steps back onto the front.
         */
        final Deque<ResearchSolver.Step> steps;
        /**
         * Ticks to wait before the next step; it is reset after each successful step.
         */
        int cooldown;
        /**
         * Number of synthesis insertions since the last successful placement.
         */
        int retries;

        Job(ServerPlayer p, ResearchTableBlockEntity t, Deque<ResearchSolver.Step> s) {
            this.player = p; this.table = t; this.steps = s;
        }

        /** 剩余未执行步数。 */
        int remaining() { return steps.size(); }
    }

    /**
     * Keyed by player UUID, so each player has at most one job.
     */
    private final Map<UUID, Job> jobs = new ConcurrentHashMap<>();

    /** 在飞作业数。 */
    public int jobCount() { return jobs.size(); }

    /** 该玩家是否有在飞作业。 */
    public boolean isRunning(UUID player) { return jobs.containsKey(player); }

    /** 入队；同一玩家的旧作业被替换。 */
    public void enqueue(ServerPlayer player, ResearchTableBlockEntity table,
                        List<ResearchSolver.Step> steps) {
        // Copying the list into a new deque means later changes to the caller's list do not reach
        // the job.
        jobs.put(player.m_20148_(), new Job(player, table, new ArrayDeque<>(steps)));
    }

    /** 移除该玩家的作业。 */
    public void evict(UUID player) {
        jobs.remove(player);
    }

    /**
     * 每 server tick 调用一次，推进所有在飞作业；终态作业移出并通知批处理队列与连续模式。
     *
     * @return 本 tick 冷却归零的作业数。
     */
    public int tick() {
        if (jobs.isEmpty()) return 0;
        int progressed = 0;
        AspectCatalog catalog = TCAspects.catalog();
        var it = jobs.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Job job = entry.getValue();
            Outcome outcome = advance(job, catalog);

            if (outcome.terminal()) {
                // Removing through the iterator lets the map change during the loop.
                it.remove();
                if (outcome == Outcome.SUCCEEDED) {
                    BatchQueue.onNoteDone(job.player, true);
                    ContinuousMode.onSolveFinished(job.player);
                } else {
                    BatchQueue.onNoteDone(job.player, false);
                    ContinuousMode.onSolveFailed(job.player);
                }
                continue;
            }
            // Only jobs whose countdown has just reached 0 are counted. A PROGRESSED job had its
            // cooldown reset to at least 1, so it is not counted on that tick.
            if (job.cooldown == 0) progressed++;
        }
        return progressed;
    }

    /**
     * 推进一个作业：
     * <ul>
     *   <li>研究表已关闭或换表 → 提示并失败；玩家已断开 → 失败。</li>
     *   <li>冷却中 → {@link Outcome#COOLDOWN}。</li>
     *   <li>无剩余步骤 → 失败；步骤执行失败 → 提示并失败。</li>
     *   <li>笔记完成 → 成功；笔记被移走 → 提示并失败。</li>
     * </ul>
     */
    private Outcome advance(Job job, AspectCatalog catalog) {
        ServerPlayer player = job.player;
        // The identity test also fails if the player has opened a different table from the one the
        // job was queued for.
        if (!(player.f_36096_ instanceof ResearchTableMenu rtm)
                || rtm.table() != job.table) {
            player.m_213846_(Msg.tableClosed());
            return Outcome.failed();
        }
        if (player.m_9232_()) return Outcome.failed();
        // Post-decrement: with a cooldown of 2 the job waits this tick and the next (2→1, 1→0) and
        // runs a step on the third, which leaves -1 until the reset after the step.
        if (job.cooldown-- > 0) {
            if (job.cooldown < 0) job.cooldown = 0;
            return Outcome.COOLDOWN;
        }
        ResearchSolver.Step step = job.steps.poll();
        // An empty queue counts as failure, because success is reported only after a step
        // completes the note.
        if (step == null) {
            return Outcome.failed();
        }
        if (!executeStep(job, step, catalog)) {
            player.m_213846_(Msg.stepFailed(job.steps.size()));
            return Outcome.failed();
        }
        job.cooldown = cooldownFor();
        // 每步之后重读笔记判断是否完成。
        Optional<ResearchNote> now = NoteReader.readFrom(job.table, catalog);
        // handleNoteComplete sends the completion messages and may clear a legacy note from the
        // table before the job is reported as succeeded.
        if (now.isPresent() && now.get().complete()) {
            GateCheck.handleNoteComplete(player, now.get());
            return Outcome.succeeded();
        }
        if (now.isEmpty()) {
            player.m_213846_(Msg.noteRemoved());
            return Outcome.failed();
        }
        return Outcome.PROGRESSED;
    }

    /** 两步之间的间隔 tick 数，至少 1。 */
    private static int cooldownFor() {
        // Example: a mode cooldown of 0 or less still gives 1.
        return Math.max(1, DalviTorResearch.mode().tickCooldown());
    }

    /** 执行一步。放置失败且该要素存量为 0 时，插入一份合成计划并重试原放置。 */
    private boolean executeStep(Job job, ResearchSolver.Step step, AspectCatalog catalog) {
        // COMBINE steps pass 0, 0 as coordinates and are never retried.
        if (step.type() == ResearchSolver.Type.COMBINE) {
            return job.table.act(job.player, ResearchTableBlockEntity.Action.COMBINE, 0, 0, step.a(), step.b());
        }
        boolean ok = job.table.act(job.player, ResearchTableBlockEntity.Action.PLACE,
                step.q(), step.r(), step.a(), "");
        // Once retries reaches retryLimit, a failed placement falls through and returns false.
        if (!ok && job.retries < retryLimit()) {
            // 仍有存量却放置失败，不是缺要素，不重试。
            if (poolOf(job.player, catalog, step.a()) != 0) return false;
            Deque<ResearchSolver.Step> alt = ResearchSolver.synthesizeOnePlan(step.a(), catalog);
            if (alt.isEmpty()) return false;
            // 原步放回队首，再把合成计划按原顺序插到它前面。
            job.steps.addFirst(step);
            while (!alt.isEmpty()) job.steps.addFirst(alt.removeLast());
            job.retries++;
            // Example: a queue [step, X] with plan [C1, C2] becomes [C1, C2, step, X]. Returning
            // true makes advance treat this as a successful step, so the combines run on the
            // following ticks.
            return true;
        }
        // The retry count is per placement: it starts again only once a placement goes through.
        if (ok) job.retries = 0;
        return ok;
    }

    /** 安全读玩家某要素存量；无快照或读取异常时按 0 处理。 */
    private static int poolOf(ServerPlayer player, AspectCatalog catalog, String tag) {
        try {
            var data = KnowledgeSavedData.get(player.m_20194_());
            // A missing snapshot and a failing catalog.require both end as 0, which lets
            // executeStep go on to synthesis.
            return data.snapshot(player.m_20148_())
                    .map(k -> (int) k.pool(catalog.require(tag))).orElse(0);
        } catch (RuntimeException e) {
            DalviTorResearch.LOGGER.debug("[DalviTor] 读要素存量失败（tag={}），按 0 处理", tag, e);
            return 0;
        }
    }

    /**
     * 把步骤中用到的要素（每步的 a，以及非空的 b）标记为已知；失败只记警告。
     */
    public static void revealUsedAspects(ServerPlayer player, List<ResearchSolver.Step> steps) {
        // The HashSet merges aspects that several steps use.
        Set<String> used = new HashSet<>();
        for (ResearchSolver.Step s : steps) {
            used.add(s.a());
            if (s.b() != null && !s.b().isEmpty()) used.add(s.b());
        }
        if (used.isEmpty()) return;
        try {
            var data = KnowledgeSavedData.get(player.m_20194_());
            AspectCatalog catalog = TCAspects.catalog();
            data.update(player.m_20148_(), k -> k, k -> { AspectUtils.discover(used, catalog, k); return null; });
        } catch (RuntimeException e) {
            DalviTorResearch.LOGGER.warn("[DalviTor] 标记已用要素为已知时失败（不影响放置，只是可能出现 UNKNOWN_ASPECT）", e);
        }
    }

    /** 推进一个作业的结果。 */
    public enum Outcome {
        /** 步骤执行成功，作业仍有后续步骤。 */
        PROGRESSED,
        /** 冷却中，本 tick 未执行步骤。 */
        COOLDOWN,
        /** 笔记完成。 */
        SUCCEEDED,
        /** 不可恢复的失败。 */
        FAILED;

        /**
         * tick removes jobs in these two states from the map.
         */
        public boolean terminal() { return this == SUCCEEDED || this == FAILED; }
        public boolean success() { return this == SUCCEEDED; }

        static Outcome succeeded() { return SUCCEEDED; }
        static Outcome failed() { return FAILED; }
    }

    /** 该玩家作业的剩余步数；无作业返回 -1。 */
    int remainingFor(UUID player) {
        Job j = jobs.get(player);
        // -1 separates "no job" from a job whose queue is empty (0).
        return j == null ? -1 : j.remaining();
    }
}
