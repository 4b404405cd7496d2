/*
 * Turns a research note into an ordered list of combine and place steps without carrying them out.
 * solveTimed snapshots the inputs and fills an aspect cost table, builds a solver context, and
 * runs a preflight check that can stop early. It then runs one or more placement attempts under a
 * time budget, turns a placement into steps through an inventory plan, and attaches diagnostics or
 * preflight reports to failures. synthesizeOnePlan is a separate pure query that expands one
 * aspect into its combine chain.
 */
package com.github.dalvitor;

import com.github.dalvitor.config.SolveGoal;
import com.github.dalvitor.config.SolveMode;
import com.github.dalvitor.config.Tc4Config;
import com.github.dalvitor.solver.AdaptiveBudget;
import com.github.dalvitor.solver.AdaptiveCascade;
import com.github.dalvitor.solver.AspectCosts;
import com.github.dalvitor.solver.AspectRouteAdvisor;
import com.github.dalvitor.solver.CostAnalyzer;
import com.github.dalvitor.solver.InventoryPlanner;
import com.github.dalvitor.solver.ModeRunner;
import com.github.dalvitor.solver.PreFlightCheck;
import com.github.dalvitor.solver.SearchLimits;
import com.github.dalvitor.solver.SolveFailure;
import com.github.dalvitor.solver.SolveStrategy;
import com.github.dalvitor.solver.SolverContext;
import com.github.dalvitor.solver.SolverDiagnostics;
import com.github.dalvitor.solver.adapter.Tc4InputSnapshot;
import com.github.dalvitor.solver.domain.Aspect;
import com.github.dalvitor.solver.domain.CatalogView;
import com.github.dalvitor.solver.domain.HexCoord;
import com.github.dalvitor.solver.domain.SolverInput;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import tc4revival.aspect.AspectCatalog;
import tc4revival.research.PlayerKnowledge;
import tc4revival.research.ResearchNote;

/**
 * 求解器门面：把笔记解成可执行步骤链（不执行）。
 *
 * 编排：体检 -> 自适应预算 -> 模式求解 -> 诊断 -> 背包配平 -> 装配步骤。
 */
public final class ResearchSolver {

    private ResearchSolver() {}

    /**
     * 求解入口（字符串模式，解析到 {@link SolveMode}）。
     */
    public static Result solve(ResearchNote note, AspectCatalog catalog, PlayerKnowledge knowledge, String mode) {
        return solve(note, catalog, knowledge, SolveMode.byId(mode), SolveGoal.DEFAULT);
    }

    /**
     * 求解入口（{@link SolveMode} + {@link SolveGoal}），并记录结果与耗时。
     */
    public static Result solve(ResearchNote note, AspectCatalog catalog, PlayerKnowledge knowledge, SolveMode mode, SolveGoal goal) {
        // The measured time covers the whole solve, including input snapshot, cost computation and
        // preflight, not only the search.
        long t0 = System.nanoTime();
        Result r = solveTimed(note, catalog, knowledge, mode, goal, SearchLimits.defaults());
        DalviTorResearch.LOGGER.info("[DalviTor] solve {} / {} -> {}，用时 {} ms",
                mode.id(), goal.id(),
                r.success() ? "成功，" + r.steps().size() + " 步" : "失败：" + r.failure().describe(),
                (System.nanoTime() - t0) / 1_000_000L);
        return r;
    }

    public static Result solve(ResearchNote note, AspectCatalog catalog, PlayerKnowledge knowledge) {
        return solve(note, catalog, knowledge, SolveMode.DEFAULT, SolveGoal.DEFAULT);
    }

    /**
     * 带搜索限制的求解：先做可满足性体检，再按自适应预算（可串联多档）求解，
     * 失败时视配置补充诊断。
     */
    public static Result solveTimed(ResearchNote note, AspectCatalog catalog, PlayerKnowledge knowledge, SolveMode mode, SolveGoal goal, SearchLimits limits) {
        // The cost table is filled before it is handed to the context and the preflight check, so
        // this order must stay.
        SolverInput input = Tc4InputSnapshot.of(catalog, knowledge, note);
        AspectCosts costs = new AspectCosts(input.aspects(), input.catalog(), input.knowledge());
        costs.compute();
        SolverContext ctx = SolverContext.build(input.note(), costs);
        if (!ctx.valid()) return Result.fail(ctx.failure());

        // Anchor and blank counts only feed the adaptive budget; they are read once here and
        // passed down.
        int anchors = ctx.geometry().anchors().size();
        int blanks = ctx.geometry().blanks().size();

        // 快速体检：传入目标所需 Aspect（不含锚点格）
        PreFlightCheck.Report pre = PreFlightCheck.check(ctx.geometry(), costs,
                requiredAspectTags(ctx));
        // The blocked result carries the preflight advice in its failure, while the diagnosis is
        // computed from a bare NO_FEASIBLE_PLAN failure without that advice.
        if (pre.blocked()) {
            return Result.failWithReport(
                    SolveFailure.of(SolveFailure.Code.NO_FEASIBLE_PLAN, pre.advice()),
                    SolverDiagnostics.diagnose(ctx, SolveFailure.of(SolveFailure.Code.NO_FEASIBLE_PLAN)),
                    pre);
        }

        // 按自适应预算求解（自适应串联在此）
        Result r = runCascade(ctx, mode, goal, limits, anchors, blanks, pre);
        return withDiagnostics(r, ctx, pre);
    }

    /**
     * 快速体检：只做可满足性检查，不进行求解。
     *
     * @return 体检报告；参数缺失、上下文无效或出现异常时返回 null。
     */
    public static PreFlightCheck.Report quickScreen(ResearchNote note,
                                                     AspectCatalog catalog,
                                                     PlayerKnowledge knowledge) {
        // Every early exit and any runtime exception yields null rather than a report, so callers
        // must treat null as "no verdict"; the warning logs it as solvable.
        if (note == null || catalog == null || knowledge == null) return null;
        try {
            SolverInput input = Tc4InputSnapshot.of(catalog, knowledge, note);
            AspectCosts costs = new AspectCosts(input.aspects(), input.catalog(), input.knowledge());
            costs.compute();
            SolverContext ctx = SolverContext.build(input.note(), costs);
            if (!ctx.valid()) return null;
            return PreFlightCheck.check(ctx.geometry(), costs, requiredAspectTags(ctx));
        } catch (RuntimeException e) {
            DalviTorResearch.LOGGER.warn("[DalviTor] 快速体检失败（按可解处理）", e);
            return null;
        }
    }

    /** 求解目标所需 Aspect 集合（排除锚点格与空值）。 */
    private static Set<String> requiredAspectTags(SolverContext ctx) {
        // Insertion order is kept and duplicates collapse: three non-anchor cells fixed to the
        // same tag add one entry. Null or empty values are skipped.
        Set<String> need = new LinkedHashSet<>();
        // Anchors are copied into a HashSet so each membership test below is a hash lookup rather
        // than a list scan.
        Set<HexCoord> anchors = new HashSet<>(ctx.geometry().anchors());
        for (Map.Entry<HexCoord, String> e : ctx.geometry().fixedAspect().entrySet()) {
            if (anchors.contains(e.getKey())) continue; // 锚点不占 Aspect
            if (e.getValue() != null && !e.getValue().isEmpty()) need.add(e.getValue());
        }
        return need;
    }

    private static Result runMode(SolverContext ctx, SolveMode mode, SearchLimits limits, int anchors, int blanks, long seed, PreFlightCheck.Report pre) {
        // Same budget-then-run-then-build path as the non-cascade branch of runCascade, but it
        // passes no goal to ModeRunner.
        long budgetMs = AdaptiveBudget.budgetMs(mode, anchors, blanks, Tc4Config.get());
        SolveStrategy.Result placed = ModeRunner.run(ctx, mode, limits, budgetMs, seed);
        return !placed.success() ? Result.fail(placed.failure()) : buildSteps(ctx, placed, pre);
    }

    /**
     * 模式内自适应策略串联。
     *
     * {@link AdaptiveCascade#enabled()} 关闭时退化为单次 AdaptiveBudget 求解；
     * 开启时按 {@link AdaptiveCascade#plan} 给出的档位逐级尝试，
     * 遇到 INSUFFICIENT_ASPECTS 即停止。
     */
    private static Result runCascade(SolverContext ctx, SolveMode mode, SolveGoal goal, SearchLimits limits, int anchors, int blanks, PreFlightCheck.Report pre) {
        // A null goal becomes BALANCED here, whereas the public overloads pass SolveGoal.DEFAULT.
        SolveGoal g0 = goal == null ? SolveGoal.BALANCED : goal;
        // With the cascade off, exactly one run is made with the whole budget and the mode's fixed
        // seed from seedOf.
        if (!AdaptiveCascade.enabled()) {
            long budgetMs0 = AdaptiveBudget.budgetMs(mode, anchors, blanks, Tc4Config.get());
            SolveStrategy.Result placed0 = ModeRunner.run(ctx, mode, limits, budgetMs0, seedOf(mode), g0);
            return !placed0.success() ? Result.fail(placed0.failure()) : buildSteps(ctx, placed0, pre);
        }
        long totalMs = AdaptiveBudget.budgetMs(mode, anchors, blanks, Tc4Config.get());
        // The cascade's levels share the one total budget; each level supplies its own mode,
        // budget slice and seed.
        List<AdaptiveCascade.Level> levels = AdaptiveCascade.plan(mode, totalMs, g0);
        SolveStrategy.Result lastFailure = null;
        for (AdaptiveCascade.Level lv : levels) {
            // Interruption is only checked between levels, so a level already running finishes
            // before CANCELLED is returned.
            if (Thread.currentThread().isInterrupted()) return Result.fail(SolveFailure.Code.CANCELLED);
            SolveStrategy.Result placed = ModeRunner.run(ctx, lv.mode(), limits, lv.budgetMs(), lv.seed(), g0);
            // The first level that places successfully wins; later levels are never tried.
            if (placed.success()) return buildSteps(ctx, placed, pre);
            lastFailure = placed;
            if (placed.failure() != null && placed.failure().code() == SolveFailure.Code.INSUFFICIENT_ASPECTS) {
                // 材料不足时换档无意义，直接停止
                break;
            }
        }
        // An empty level list leaves lastFailure null, which is reported as NO_FEASIBLE_PLAN.
        return lastFailure != null ? Result.fail(lastFailure.failure())
                : Result.fail(SolveFailure.Code.NO_FEASIBLE_PLAN);
    }

    /** 各模式的固定随机种子。 */
    private static long seedOf(SolveMode mode) {
        // The switch has no default, so adding a SolveMode constant without a seed here fails to
        // compile.
        return switch (mode) {
            case FLASH -> 324508639L;
            case ULTRA -> 104729L;
            case MAX -> 7160152L;
            case PRO -> 1L;
        };
    }

    private static Result withDiagnostics(Result r, SolverContext ctx, PreFlightCheck.Report pre) {
        // Successes and failures that already carry detail pass through unchanged; diagnosis is
        // added only when verbose failure output is enabled in the config.
        if (r.success() || r.failure().hasDetail()) return r;
        if (!Tc4Config.get().diagnostics.verboseFailure) return r; // 未开启详细失败信息时不附诊断
        SolverDiagnostics.Diagnosis d = SolverDiagnostics.diagnose(ctx, r.failure());
        return Result.failWithReport(r.failure(), d, pre);
    }

    private static Result buildSteps(SolverContext ctx, SolveStrategy.Result placed, PreFlightCheck.Report pre) {
        Map<String, Integer> need = new LinkedHashMap<>();
        // Counts how many cells use each aspect: placements {c1→aqua, c2→aqua, c3→ignis} give
        // {aqua=2, ignis=1}.
        for (String a : placed.placements().values()) need.merge(a, 1, Integer::sum);

        InventoryPlanner planner = new InventoryPlanner(ctx.costs().catalog(), ctx.costs().knowledge());
        InventoryPlanner.Result plan = planner.build(need);
        // Any shortfall turns the whole solve into INSUFFICIENT_ASPECTS even though a placement
        // was found; the message lists tag and count pairs such as "aqua x2, ignis x1".
        if (!plan.insufficient().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            plan.insufficient().forEach((k, v) -> {
                if (sb.length() > 0) sb.append(", ");
                sb.append(k).append(" x").append(v);
            });
            // 分析缺少的 Aspect 的获取路线，并并入体检报告
            AspectRouteAdvisor.Analysis analysis = AspectRouteAdvisor.analyze(
                    need, ctx.costs().catalog(), ctx.costs().knowledge());
            // When no preflight report exists yet, a fresh one is built from the geometry and the
            // analysis.
            PreFlightCheck.Report enriched = (pre == null)
                    ? PreFlightCheck.reportOf(ctx.geometry(), analysis)
                    : PreFlightCheck.withAnalysis(pre, analysis);
            return Result.failWithReport(
                    SolveFailure.of(SolveFailure.Code.INSUFFICIENT_ASPECTS, sb.toString()),
                    null, enriched);
        }

        // Combine steps come first so the aspects they produce exist before any placement; their
        // coordinates are unused and set to zero.
        List<Step> steps = new ArrayList<>();
        for (InventoryPlanner.Step s : plan.combines()) {
            steps.add(new Step(Type.COMBINE, s.a(), s.b(), 0, 0));
        }
        // Placement order follows the placements map's iteration order; the second aspect field is
        // left empty for PLACE steps.
        for (Map.Entry<HexCoord, String> e : placed.placements().entrySet()) {
            steps.add(new Step(Type.PLACE, e.getValue(), "", e.getKey().q(), e.getKey().r()));
        }
        // 成本台账
        CostAnalyzer.Bill bill = CostAnalyzer.of(need, ctx.costs().catalog(),
                ctx.costs().knowledge(), plan.combines().size(), placed.placements().size());
        // 附带锚点列表回传
        return Result.okWithAnchors(steps, bill, ctx.geometry().anchors());
    }

    private static long ms(long v) { return v * 1_000_000L; }

    /**
     * 最小制作计划（纯查询无副作用）：递归展开可合成 Aspect 的两个组件，
     * 返回合成链步骤。未知或不可合成的 Aspect 返回空链。
     */
    public static Deque<Step> synthesizeOnePlan(String tag, AspectCatalog catalog) {
        // Steps are appended in post-order, so every component's combine comes before the combine
        // that uses it.
        Deque<Step> out = new ArrayDeque<>();
        Deque<String> visiting = new ArrayDeque<>();
        CatalogView cat = new Tc4CatalogFacade(catalog);
        buildOne(tag, cat, out, visiting);
        return out;
    }

    private static void buildOne(String tag, CatalogView catalog, Deque<Step> out, Deque<String> visiting) {
        Aspect a = catalog.find(tag).orElse(null);
        // Recursion stops for unknown tags, aspects that cannot be synthesized, and tags already
        // on the current path, which breaks cycles. Example: X = Y+Z with Y = P+Q and P, Q, Z not
        // synthesizable yields [COMBINE P Q, COMBINE Y Z].
        if (a == null || !a.canSynthesize() || visiting.contains(tag)) return;
        visiting.push(tag);
        try {
            // Only the first two components are read, so a synthesizable aspect must list at least
            // two. A sub-aspect reached through both branches is expanded and emitted once per
            // branch.
            List<String> comps = a.components();
            buildOne(comps.get(0), catalog, out, visiting);
            buildOne(comps.get(1), catalog, out, visiting);
            out.addLast(new Step(Type.COMBINE, comps.get(0), comps.get(1), 0, 0));
        } finally {
            visiting.pop();
        }
    }

    /** {@link CatalogView} 门面：直接查询 tc4revival 的 AspectCatalog。 */
    private record Tc4CatalogFacade(AspectCatalog src) implements CatalogView {
        @Override
        public Optional<Aspect> find(String tag) {
            // Each lookup builds a new domain Aspect from the tc4revival aspect's tag, primal flag
            // and components.
            return src.find(tag).map(a -> new Aspect(a.tag(), a.isPrimal(), a.components()));
        }

        @Override
        public boolean areRelatedByTag(String tagA, String tagB) {
            Optional<tc4revival.aspect.Aspect> a = src.find(tagA);
            Optional<tc4revival.aspect.Aspect> b = src.find(tagB);
            // An unknown tag on either side makes the pair count as unrelated instead of failing.
            if (a.isEmpty() || b.isEmpty()) return false;
            return src.areRelated(a.get(), b.get());
        }
    }

    public enum Type { COMBINE, PLACE }

    /**
     * For COMBINE, a and b are the two ingredient tags and q, r are zero; for PLACE, a is the
     * aspect, b is empty and q, r are the hex cell.
     */
    public record Step(Type type, String a, String b, int q, int r) { }

    /**
     * 求解结果。
     *
     * @param failure   失败信息（成功时为 null）。
     * @param diagnosis 失败诊断（可选）。
     * @param bill      成本台账（成功时填充）。
     * @param preflight 体检报告（可选）。
     * @param anchors   锚点坐标列表。
     */
    public record Result(boolean success,
                         List<Step> steps,
                         SolveFailure failure,
                         SolverDiagnostics.Diagnosis diagnosis,
                         CostAnalyzer.Bill bill,
                         PreFlightCheck.Report preflight,
                         List<HexCoord> anchors) {
        public static Result fail(SolveFailure.Code code) {
            // Every failure factory returns empty step and anchor lists rather than null, and
            // leaves bill null.
            return new Result(false, List.of(), SolveFailure.of(code), null, null, null, List.of());
        }

        public static Result fail(SolveFailure failure) {
            return new Result(false, List.of(), failure, null, null, null, List.of());
        }

        public static Result ok(List<Step> steps, CostAnalyzer.Bill bill) {
            // List.copyOf makes an unmodifiable snapshot and throws if steps or any step is null.
            return new Result(true, List.copyOf(steps), null, null, bill, null, List.of());
        }

        public static Result ok(List<Step> steps) {
            return ok(steps, null);
        }

        public static Result failWithDiagnosis(SolveFailure failure, SolverDiagnostics.Diagnosis diagnosis) {
            return new Result(false, List.of(), failure, diagnosis, null, null, List.of());
        }

        public static Result failWithReport(SolveFailure failure, SolverDiagnostics.Diagnosis diagnosis,
                                             PreFlightCheck.Report preflight) {
            return new Result(false, List.of(), failure, diagnosis, null, preflight, List.of());
        }

        /**
         * 带锚点列表的成功结果。
         */
        public static Result okWithAnchors(List<Step> steps, CostAnalyzer.Bill bill,
                                            List<HexCoord> anchors) {
            // A null anchor list becomes an empty list; otherwise it is copied like the steps.
            return new Result(true, List.copyOf(steps), null, null, bill, null,
                    anchors == null ? List.of() : List.copyOf(anchors));
        }
    }
}
