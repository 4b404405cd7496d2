/*
 * Runs the server-side flow for automatically solving a research note. start validates the
 * player's table and note through GateCheck, answers from the shared ResultCache when it can, and
 * otherwise hands the note to the SolveScheduler with a callback. Both the cache path and the
 * scheduled callback end in acceptResult. On success it queues the steps on the JobExecutor and
 * sends chat, toast, cost, preview and trace feedback; on failure it sends advice and reports to
 * BatchQueue and ContinuousMode. tick must be called every server tick to pump the scheduler,
 * advance the executor and then ContinuousMode, and evictPlayer drops a leaving player's scheduler
 * and executor state.
 */
package com.github.dalvitor;

import com.github.dalvitor.config.SolveGoal;
import com.github.dalvitor.config.SolveMode;
import com.github.dalvitor.config.Tc4Config;
import com.github.dalvitor.network.Msg;
import com.github.dalvitor.network.SolveAdvicePacket;
import com.github.dalvitor.network.SolvePlanPacket;
import com.github.dalvitor.network.SolveTracePacket;
import com.github.dalvitor.network.SolverToastPacket;
import com.github.dalvitor.service.AdviceBuilder;
import com.github.dalvitor.service.BatchQueue;
import com.github.dalvitor.service.ContinuousMode;
import com.github.dalvitor.service.GateCheck;
import com.github.dalvitor.service.JobExecutor;
import com.github.dalvitor.service.ResultCache;
import com.github.dalvitor.service.SolveScheduler;
import com.github.dalvitor.service.SolveStats;
import com.github.dalvitor.service.TraceRecorder;
import com.github.dalvitor.solver.CostAnalyzer;
import com.github.dalvitor.solver.ModeRecommender;
import com.github.dalvitor.solver.PreFlightCheck;
import com.github.dalvitor.solver.domain.HexCoord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tc4revival.aspect.AspectCatalog;
import tc4revival.content.ResearchTableBlockEntity;
import tc4revival.content.ResearchTableMenu;
import tc4revival.research.PlayerKnowledge;
import tc4revival.research.ResearchNote;

/**
 * 自动笔记服务（Facade）：验证（{@link GateCheck}）-&gt; 调度求解（{@link SolveScheduler}）
 * -&gt; 回填执行（{@link JobExecutor}）。
 *
 * <p>结果缓存：相同（笔记 key + 档位 + 目标 + catalog + 玩家知识）命中 -&gt; 直接回填，
 * 不入队解算。见 {@link ResultCache}。</p>
 */
public final class AutoResearchService {

    private AutoResearchService() {
    }

    private static Tc4Config cfg() {
        return Tc4Config.get();
    }

    /**
     * One cache for all players, since lookups pass the player UUID. It is the same instance the
     * scheduler is built with, so the lookup in start and the scheduler work on one cache.
     */
    private static final ResultCache CACHE = new ResultCache();
    private static final SolveScheduler SCHEDULER = new SolveScheduler(CACHE);
    private static final JobExecutor EXECUTOR = new JobExecutor();

    /** 聊天框成本明细最多逐项列出的条数（超出仅记总数，避免刷屏）。 */
    private static final int COST_MAX_ITEMS = 6;

    /** 求解入口（用当前档位/目标）。 */
    public static boolean start(ServerPlayer player) {
        return start(player, DalviTorResearch.mode(), DalviTorResearch.goal());
    }

    /** 求解入口（按指定档位，目标用当前目标）。 */
    public static boolean start(ServerPlayer player, SolveMode mode) {
        return start(player, mode, DalviTorResearch.goal());
    }

    /**
     * 求解入口（档位 + 目标均入参）。占用则提示不重叠；命中缓存走快路；
     * 否则清空客户端上轮预览/建议/轨迹后按所选档位入队调度，由主线程回填。
     */
    public static boolean start(ServerPlayer player, SolveMode mode, SolveGoal goal) {
        // The fallback values, not the raw arguments, are what go into the cache key, the
        // scheduler, the callback and the stats.
        SolveMode effective = mode == null ? SolveMode.DEFAULT : mode;
        SolveGoal effectiveGoal = goal == null ? SolveGoal.DEFAULT : goal; // 空值回落默认，不炸求解链
        GateCheck.Context ctx = GateCheck.validate(player);
        if (ctx == null) {
            // 前置条件未满足即终态：通知批量队列与连续模式，避免其一直等待。
            BatchQueue.onNoteDone(player, false);
            ContinuousMode.onSolveFailed(player);
            return false;
        }
        if (ctx.alreadyComplete()) {
            // 已研究完成视为完成（非失败），连续模式据此继续。
            ContinuousMode.onSolveFinished(player);
            return true;
        }

        UUID uuid = player.m_20148_();

        // 把笔记涉及但玩家尚未知晓的 aspect 揭示给玩家。
        GateCheck.revealUnknownAspects(player, ctx.data(), ctx.catalog(), ctx.note());

        // The aspect reveal above still runs when this check stops the call. A busy player gets
        // true back, meaning the request was handled, even though nothing new is scheduled.
        if (SCHEDULER.isBusy(uuid)) {
            player.m_213846_(Msg.solveInProgress());
            return true;
        }

        // 缓存命中直接回填（不入队）。
        ResultCache.Key key = SolveScheduler.cacheKeyOf(ctx.note(), effective, effectiveGoal, ctx.catalog(), ctx.snap());
        // With caching turned off in the config, the lookup is skipped and every start schedules a
        // fresh solve.
        ResearchSolver.Result cached = cfg().cacheEnabled() ? CACHE.get(uuid, key) : null;
        if (cached != null) {
            player.m_213846_(Msg.solveReused(effective.shortName()));
            // Passing -1 as the start time makes acceptResult report 0 ms. This path also skips
            // the mode hint and the client clears sent below.
            acceptResult(player, ctx.table(), cached, effective, effectiveGoal, -1L, ctx.note());
            return true;
        }

        player.m_213846_(Msg.solveStarted(effective.shortName(), shortKey(ctx.note().key())));
        adviseOnMode(player, ctx, effective);
        // 清客户端上轮预览/建议/轨迹，避免残留。
        SolvePlanPacket.sendClearTo(player);
        SolveAdvicePacket.sendClearTo(player);
        SolveTracePacket.sendClearTo(player);
        // Measures from here until the callback's acceptResult runs, so the reported time covers
        // queue waiting as well as solving.
        long startNs = System.nanoTime();
        // 入队调度；回调捕获 catalog/snap/note/table。
        AspectCatalog catalog = ctx.catalog();
        PlayerKnowledge snap = ctx.snap();
        ResearchNote note = ctx.note();
        ResearchTableBlockEntity table = ctx.table();
        // Returns true as soon as the job is handed over; the outcome arrives later, only through
        // the callback.
        SCHEDULER.schedule(uuid, note, snap, catalog, effective, effectiveGoal,
                result -> onSolveFinished(player, table, result, effective, effectiveGoal, startNs, note));
        return true;
    }

    /**
     * Callback target for scheduled solves. The result is applied only if the player passes the
     * first check and still has a ResearchTableMenu open whose table() is the very block entity
     * captured in start, compared by reference. Otherwise the result is dropped and BatchQueue is
     * told the note did not finish.
     */
    private static void onSolveFinished(ServerPlayer player, ResearchTableBlockEntity table,
                                        ResearchSolver.Result result, SolveMode mode, SolveGoal goal, long startNs,
                                        ResearchNote note) {
        // 玩家已离线或已不在同一张研究台界面：废弃结果并通知批量队列。
        if (player.m_9232_()) {
            BatchQueue.onNoteDone(player, false);
            return;
        }
        if (!(player.f_36096_ instanceof ResearchTableMenu m) || m.table() != table) {
            BatchQueue.onNoteDone(player, false);
            return;
        }
        acceptResult(player, table, result, mode, goal, startNs, note);
    }

    /**
     * 在主线程接受一份解算结果：成功则入队执行，失败则反馈原因。缓存命中与调度回填共用。
     *
     * @param startNs 解算起点（{@link System#nanoTime()}）；{@code <0} 表示来自缓存（用时记 0）
     */
    private static void acceptResult(ServerPlayer player, ResearchTableBlockEntity table,
                                     ResearchSolver.Result result, SolveMode mode, SolveGoal goal, long startNs,
                                     ResearchNote note) {
        // Whole milliseconds by integer division: for example, 2_750_000 ns elapsed gives 2 ms.
        long elapsedMs = startNs < 0 ? 0L : (System.nanoTime() - startNs) / 1_000_000L;
        if (!result.success()) {
            player.m_213846_(Msg.solveFailed(result.failure()));
            // 顶部 toast 同步展示失败。
            SolverToastPacket.failure(Msg.toastFailure(result.failure()), result.diagnosis()).sendTo(player);
            sendAdvice(player, result);
            // 把失败原因交给批量队列记账。
            recordFailureReason(player, result);
            // The failure reason has already been handed to BatchQueue above, before this
            // end-of-note signal.
            BatchQueue.onNoteDone(player, false);
            ContinuousMode.onSolveFailed(player);
            // Checked after onSolveFailed, so the extra line appears only if continuous mode is
            // still active after being told of the failure.
            if (ContinuousMode.isActive(player)) {
                player.m_213846_(Msg.translatable("dalvitor.msg.cont.failed_no_retry"));
            }
            // Failures are recorded with zero place and combine counts.
            recordStats(player, result, mode, goal, elapsedMs, note, 0, 0);
        } else {
            List<ResearchSolver.Step> steps = result.steps();
            // 把解中实际用到的 aspect 标记为玩家已发现。
            JobExecutor.revealUsedAspects(player, steps);
            // The executor gets the full step list; the counts below only feed the messages,
            // preview, trace and stats.
            EXECUTOR.enqueue(player, table, steps);
            int placeCount = (int) steps.stream().filter(s -> s.type() == ResearchSolver.Type.PLACE).count();
            // Every step that is not PLACE counts as a combine: for example, 10 steps with 7
            // placements give 3 combines.
            int combineCount = steps.size() - placeCount;
            player.m_213846_(Msg.solveSucceeded(String.valueOf(elapsedMs), placeCount, combineCount, steps.size()));
            SolverToastPacket.success(Msg.toastSuccess(String.valueOf(elapsedMs), steps.size())).sendTo(player);
            reportCost(player, result.bill());
            sendPlanPreview(player, steps, result.bill(), placeCount, combineCount, elapsedMs);
            sendTrace(player, steps, placeCount, elapsedMs, result.anchors());
            recordStats(player, result, mode, goal, elapsedMs, note, placeCount, combineCount);
            DalviTorResearch.LOGGER.info("[DalviTor] 笔记解算完成 mode={} goal={} 用时 {}ms 放置={} 合成={} 共={}",
                    mode, goal, elapsedMs, placeCount, combineCount, steps.size());
        }
    }

    /**
     * 记录本次解算结果到统计区（{@link SolveStats}）。
     * <p>各参数均做空防，空值记为 {@code "?"}；失败原因取 {@code failure().describe()}。</p>
     */
    private static void recordStats(ServerPlayer player, ResearchSolver.Result result, SolveMode mode, SolveGoal goal,
                                    long elapsedMs, ResearchNote note, int placeCount,
                                    int combineCount) {
        // 统计不在主路径上：任何异常都吞掉并留 debug 日志，不影响解算。
        try {
            // A null result counts as unsuccessful. Catching Throwable keeps even errors from
            // SolveStats out of the caller's success or failure path.
            SolveStats.record(new SolveStats.Entry(
                    player == null ? "?" : player.m_36316_().getName(),
                    note == null ? "?" : note.key(),
                    mode == null ? "?" : mode.id(),
                    goal == null ? "?" : goal.id(),
                    result != null && result.success(),
                    elapsedMs,
                    placeCount,
                    combineCount,
                    (result == null || result.failure() == null) ? null : result.failure().describe()));
        } catch (Throwable t) {
            DalviTorResearch.LOGGER.debug("[DalviTor] 记录解算统计失败（不影响解算）", t);
        }
    }

    /**
     * 把成功解算的放置序列录制成轨迹发给客户端回放（{@link TraceRecorder#record}，最多 512 步）。
     * <p>仅取 {@link ResearchSolver.Type#PLACE} 步骤；锚点取自同次解算结果；
     * 录制数少于放置数时标记 {@code truncated}。</p>
     */
    private static void sendTrace(ServerPlayer player, List<ResearchSolver.Step> steps, int placeCount, long elapsedMs,
                                  List<HexCoord> anchors) {
        // 轨迹仅用于可视化：任何异常都吞掉，不中断回填。
        try {
            // Recording is capped at SolveTracePacket.MAX_STEPS entries, and the anchor list is
            // copied into a HashSet, with null treated as empty.
            List<TraceRecorder.TraceStep> recorded = TraceRecorder.record(TraceRecorder.fromSteps(steps),
                    new HashSet<>(anchors == null ? List.of() : anchors), SolveTracePacket.MAX_STEPS);
            if (recorded.isEmpty()) {
                // 无轨迹可发：留日志便于诊断（客户端不显示轨迹面板），不影响求解。
                DalviTorResearch.LOGGER.warn("[DalviTor] 未录制到轨迹（placements={} anchors={} steps={}）—— 客户端不会"
                        + "显示轨迹面板", TraceRecorder.fromSteps(steps).size(), anchors == null ? 0 : anchors.size(),
                        steps.size());
                return;
            }
            // 投影成网络载荷 Step。
            List<SolveTracePacket.Step> wire = new ArrayList<>(recorded.size());
            for (TraceRecorder.TraceStep s : recorded) {
                wire.add(new SolveTracePacket.Step(s.index(), s.q(), s.r(), s.tag(), s.anchor()));
            }
            // distinct = 轨迹内不同 tag 数；truncated = 录制数少于放置数。
            int distinct = 0;
            Set<String> tags = new HashSet<>();
            // Set.add returns true only the first time a tag is seen, so the tags a, b, a count as
            // 2.
            for (var s : recorded) {
                if (tags.add(s.tag())) {
                    distinct++;
                }
            }
            // Compares against the full PLACE count: for example, 40 placements with only 30
            // recorded gives truncated = true.
            boolean truncated = recorded.size() < placeCount;
            var summary = new SolveTracePacket.Summary(placeCount, truncated, elapsedMs, distinct);
            SolveTracePacket.sendTo(player, new SolveTracePacket(wire, summary));
        } catch (Throwable t) {
            DalviTorResearch.LOGGER.debug("[DalviTor] 发送解算轨迹失败（不影响解算）", t);
        }
    }

    /**
     * 档位建议（不自动切换）：解算前对笔记做快速预检，用 {@link ModeRecommender} 推荐档位；
     * 与当前档位不同时提示玩家。任何异常静默降级（仅影响提示，不影响解算）。
     */
    private static void adviseOnMode(ServerPlayer player, GateCheck.Context ctx, SolveMode chosen) {
        try {
            // A null report leaves the player without a hint and the solve goes ahead unchanged.
            PreFlightCheck.Report report = ResearchSolver.quickScreen(ctx.note(), ctx.catalog(), ctx.snap());
            if (report == null) {
                return;
            }
            ModeRecommender.Recommendation rec =
                    ModeRecommender.recommend(report.board(), report.board().components());
            if (rec.mode() == chosen) {
                return; // 已是推荐档位，不提示
            }
            // The hint names the recommended mode and its first reason key, falling back to
            // dalvitor.recommend.medium when the recommendation gives no reasons.
            player.m_213846_(Msg.translatable("dalvitor.msg.mode.suggest",
                    Msg.translatable(rec.mode().shortNameKey()).getString(),
                    Msg.translatable(rec.reasons().isEmpty() ? "dalvitor.recommend.medium" : rec.reasons().get(0)).getString()));
        } catch (RuntimeException e) {
            // 推荐只是提示，绝不能影响实际解算。
            DalviTorResearch.LOGGER.debug("[DalviTor] 档位推荐失败（不影响解算）", e);
        }
    }

    /**
     * 失败原因交给批量队列：优先取预检建议文案（{@code preflight().advice()}），
     * 否则取失败码翻译键，交 {@link BatchQueue#onNoteFailed}。任何异常降级（仅失去文案细节）。
     */
    private static void recordFailureReason(ServerPlayer player, ResearchSolver.Result result) {
        try {
            String reason = null;
            PreFlightCheck.Report pre = result.preflight();
            // Empty advice falls through to the failure's langKey. With neither present,
            // onNoteFailed receives null.
            if (pre != null && pre.advice() != null && !pre.advice().isEmpty()) {
                reason = pre.advice();
            } else if (result.failure() != null) {
                reason = result.failure().langKey();
            }
            BatchQueue.onNoteFailed(player, reason);
        } catch (RuntimeException e) {
            DalviTorResearch.LOGGER.debug("[DalviTor] 记录失败原因失败（不影响批量）", e);
        }
    }

    /**
     * 解题建议卡：解算失败时给玩家可操作的补救方向，由 {@link AdviceBuilder} 依据诊断、预检与失败码构建。
     * 异常降级静默吞，不影响解算主流程。
     */
    private static void sendAdvice(ServerPlayer player, ResearchSolver.Result result) {
        try {
            // A result without a failure passes a null code to AdviceBuilder.
            SolveAdvicePacket advice = AdviceBuilder.build(
                    result.diagnosis(), result.preflight(), result.failure() == null ? null : result.failure().code());
            SolveAdvicePacket.sendTo(player, advice);
        } catch (RuntimeException e) {
            // 建议卡仅辅助提示，绝不能影响解算结果/主流程。
            DalviTorResearch.LOGGER.warn("[DalviTor] 构建解题建议卡失败（不影响解算结果）", e);
        }
    }

    /**
     * 把成功解算的放置预览发给客户端（坐标 + 本源 tag + 是否需合成），放置最多 256 个；
     * 汇总字段取自 Bill，无 Bill 时按放置步骤统计。
     */
    private static void sendPlanPreview(ServerPlayer player, List<ResearchSolver.Step> steps, CostAnalyzer.Bill bill,
                                        int placeCount, int combineCount, long elapsedMs) {
        try {
            // 需合成的本源 tag 集（Bill.aspects 中 synthesized>0），按 tag 标注放置。
            Set<String> synthesizedTags = new HashSet<>();
            if (bill != null) {
                // The flag is per tag: every placement of an aspect that the bill synthesized at
                // least once is marked, whichever cell it sits in.
                for (CostAnalyzer.AspectCost c : bill.aspects()) {
                    if (c.synthesized() > 0) {
                        synthesizedTags.add(c.tag());
                    }
                }
            }
            // 放置封顶 256：超出的不发；汇总字段仍按全量。
            List<SolvePlanPacket.Placement> placements = new ArrayList<>();
            for (ResearchSolver.Step s : steps) {
                // Placements past MAX_PLACEMENTS are dropped in step order, while the summary
                // still carries the full placeCount.
                if (s.type() == ResearchSolver.Type.PLACE && placements.size() < SolvePlanPacket.MAX_PLACEMENTS) {
                    placements.add(new SolvePlanPacket.Placement(s.q(), s.r(), s.a(), synthesizedTags.contains(s.a())));
                }
            }
            int distinct = 0, total = 0;
            if (bill != null) {
                distinct = bill.distinctAspects();
                total = bill.totalAspects();
            } else {
                // 无 Bill：总数取放置数，distinct 按 tag 数。
                Set<String> distinctTags = new HashSet<>();
                for (ResearchSolver.Step s : steps) {
                    if (s.type() == ResearchSolver.Type.PLACE) {
                        distinctTags.add(s.a());
                    }
                }
                distinct = distinctTags.size();
                total = placeCount;
            }
            var summary = new SolvePlanPacket.Summary(placeCount, combineCount, distinct, total,
                    combineCount, elapsedMs);
            var packet = new SolvePlanPacket(placements, summary);
            SolvePlanPacket.sendTo(player, packet);
        } catch (RuntimeException e) {
            // 预览仅用于客户端渲染，任何异常都不能影响求解与回填。
            DalviTorResearch.LOGGER.warn("[DalviTor] 发送解算预览失败（不影响解算）", e);
        }
    }

    /**
     * 把解算成本发到聊天框：本源消耗汇总 + 合成步数 + 缺口。
     * 无合成时额外提示零成本。明细超过 {@link #COST_MAX_ITEMS} 项时其余归总，不刷屏。
     */
    private static void reportCost(ServerPlayer player, CostAnalyzer.Bill bill) {
        // Without a bill, no cost lines are sent at all.
        if (bill == null) return;
        player.m_213846_(Msg.costSummary(bill.distinctAspects(), bill.totalAspects(), bill.totalCombines()));
        if (bill.totalCombines() == 0) {
            player.m_213846_(Msg.costFree());
        }
        // shown counts only aspects with a positive total. The post-increment lets the first
        // COST_MAX_ITEMS of them through, and the next one triggers the remainder line and ends
        // the loop.
        int shown = 0;
        for (CostAnalyzer.AspectCost c : bill.aspects()) {
            if (c.total() <= 0) continue;
            if (shown++ < COST_MAX_ITEMS) {
                player.m_213846_(Msg.costItem(c.tag(), c.fromStock(), c.synthesized(), c.fromPrimal()));
            } else {
                // Reaching this branch means at least COST_MAX_ITEMS + 1 positive aspects exist:
                // for example, 9 positive aspects give rest = 9 - 6 = 3.
                int rest = (int) bill.aspects().stream().filter(x -> x.total() > 0).count() - COST_MAX_ITEMS;
                if (rest > 0) {
                    // 未展示的项数写入日志，聊天框只发一行概要。
                    DalviTorResearch.LOGGER.info("[DalviTor] 成本明细另有 {} 项未在聊天框展示（tag 明细见下）", rest);
                    // The remainder is sent through costItem with a "…" tag and the count in the
                    // last slot.
                    player.m_213846_(Msg.costItem("…", 0, 0, rest));
                }
                break;
            }
        }
        if (bill.hasInsufficient()) {
            // Each entry is rendered as key x value and joined with commas in the map's iteration
            // order: for example, a→3 and b→1 give "a x3, b x1".
            String list = String.join(", ", bill.insufficient().entrySet().stream()
                    .map(e -> e.getKey() + " x" + e.getValue()).toList());
            player.m_213846_(Msg.costInsufficient(list));
        }
    }

    /**
     * 该玩家求解是否占用（排队调度中 或 放置执行中）。主线程调用。
     */
    public static boolean isSolving(ServerPlayer player) {
        if (player == null) return false;
        UUID uuid = player.m_20148_();
        // Stays true after solving while the executor is still applying steps, not just while the
        // solve is queued.
        return SCHEDULER.isBusy(uuid) || EXECUTOR.isRunning(uuid);
    }

    /** 服务器 tick 推进调度、执行与连续模式。 */
    public static void tick() {
        // Progress for a player who cannot be found online is skipped without sending anything.
        SCHEDULER.pump(progress -> {
            // 把解算进度转成玩家顶部进度 toast（progress.player() 为玩家 UUID）。
            ServerPlayer p = progress.player() == null ? null : serverPlayerOf(progress.player());
            if (p != null) {
                SolverToastPacket.progress(Msg.toastProgress(progress.mode().shortName(), progress.elapsedSec())).sendTo(p);
            }
        });
        EXECUTOR.tick();
        // 连续模式最后推进，使本 tick 的调度与执行结果已落定。
        ContinuousMode.tick();
    }

    /** UUID -&gt; 在线 ServerPlayer（离线/无服务器则 null）。 */
    private static ServerPlayer serverPlayerOf(UUID id) {
        MinecraftServer server = DalviTorResearch.serverOrNull();
        // Null when no server is available; otherwise whatever the player list lookup returns for
        // the id.
        return server == null ? null : server.m_6846_().m_11259_(id);
    }

    /** 玩家断开等场景清理该玩家的调度/执行状态。 */
    public static void evictPlayer(UUID playerId) {
        // Only scheduler and executor state is dropped; CACHE is not touched here.
        SCHEDULER.evict(playerId);
        EXECUTOR.evict(playerId);
    }

    /** key 过长时截断，避免聊天框过宽。 */
    private static String shortKey(String key) {
        if (key == null) return "?";
        // Keys of up to 16 characters pass unchanged. Longer keys keep 14 characters plus "..", so
        // a 20-character key is shown as 16 characters.
        return key.length() <= 16 ? key : key.substring(0, 14) + "..";
    }

    // ---- 调试口 -------------------------------------------------

    public static int debugPendingCount() { return SCHEDULER.pendingCount(); }
    /**
     * These only read counts, apart from debugClearCache, which empties the one cache shared by
     * all players and the scheduler.
     */
    public static int debugJobCount() { return EXECUTOR.jobCount(); }
    public static int debugCacheSize() { return CACHE.size(); }
    public static void debugClearCache() { CACHE.clear(); }

    /** 配置变更后调整缓存容量。 */
    public static void applyCacheCapacity(int capacity) { CACHE.setCapacity(capacity); }
}
