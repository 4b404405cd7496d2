/*
 * Turns a solve mode into a sequence of calls on ComponentChainer, SteinerEngineV2 (through
 * solveSteiner) and MaxStrategy, each given a slice of one wall-clock budget converted to nanoTime
 * deadlines. FLASH and PRO use only the V1 chainer and return early. MAX and ULTRA run several
 * engines and keep the candidate that passes PlacementValidator and that GoalDecision prefers
 * under the chosen goal. Every mode's result then passes through the same validation gate in run,
 * so a successful plan that fails validation is reported as NO_FEASIBLE_PLAN instead of being
 * returned.
 */
package com.github.dalvitor.solver;

import com.github.dalvitor.config.SolveGoal;
import com.github.dalvitor.config.SolveMode;
import com.github.dalvitor.config.Tc4Config;
import com.github.dalvitor.solver.domain.HexCoord;
import com.github.dalvitor.solver.v2.SteinerEngineV2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 把“模式 → 算法原语 + 预算”的对齐收口到一处。
 *
 * <ul>
 *   <li>FLASH：快单一遍</li>
 *   <li>PRO：快多轮重试</li>
 *   <li>MAX：分子图引擎 → 兜底精确单遍</li>
 *   <li>ULTRA：精确+分子图 多引擎多轮竞优 + 最后短迭代</li>
 * </ul>
 *
 * <p>对输出成功方案做独立校验；非法则 NO_FEASIBLE_PLAN，不静默返回非法解。</p>
 */
public final class ModeRunner {

    /** 单次尝试结果：是否为可接受的成功方案 */
    public record Attempt(boolean success, SolveStrategy.Result result) {
        public static Attempt ok(SolveStrategy.Result r) { return new Attempt(true, r); }
        public static Attempt fail(SolveStrategy.Result r) { return new Attempt(false, r); }
    }

    private ModeRunner() {}

    /** 运行指定模式，返回最终 Result（已过一致性门禁）。default 目标。 */
    public static SolveStrategy.Result run(SolverContext ctx, SolveMode mode, SearchLimits limits,
                                           long totalBudgetMs, long seed) {
        return run(ctx, mode, limits, totalBudgetMs, seed, SolveGoal.BALANCED);
    }

    /** 运行指定模式 + 解标准（候选竞争用标准择优）。 */
    public static SolveStrategy.Result run(SolverContext ctx, SolveMode mode, SearchLimits limits,
                                           long totalBudgetMs, long seed, SolveGoal goal) {
        // A null goal falls back to BALANCED, the same default the five-argument overload passes.
        // FLASH and PRO never see the goal because they return their first success instead of
        // comparing candidates.
        SolveGoal g = goal == null ? SolveGoal.BALANCED : goal;
        SolveStrategy.Result r = switch (mode) {
            case FLASH -> runFlash(ctx, limits, totalBudgetMs, seed);
            case PRO -> runPro(ctx, limits, totalBudgetMs, seed);
            case MAX -> runMax(ctx, limits, totalBudgetMs, seed, g);
            case ULTRA -> runUltra(ctx, limits, totalBudgetMs, seed, g);
        };
        // 最终一致性门禁：解必须独立校验通过，否则不下发。
        if (r != null && r.success() && !PlacementValidator.isValid(ctx, r.placements())) {
            return SolveStrategy.Result.fail(SolveFailure.Code.NO_FEASIBLE_PLAN);
        }
        return r;
    }

    // —— FLASH：快单一遍 ——
    private static SolveStrategy.Result runFlash(SolverContext ctx, SearchLimits limits,
                                                 long totalBudgetMs, long seed) {
        // FLASH spends the whole budget on one non-pro V1 chaining pass; ms clamps the budget to
        // at least 1 ms.
        long deadline = System.nanoTime() + ms(totalBudgetMs);
        return ComponentChainer.chain(ctx, ComponentChainer.Engine.V1, /*pro=*/false,
                seed, deadline, limits);
    }

    // —— PRO：快多轮重试 ——
    private static SolveStrategy.Result runPro(SolverContext ctx, SearchLimits limits,
                                               long totalBudgetMs, long seed) {
        Tc4Config.Budget b = Tc4Config.get().budget;
        // The budget is split evenly over retries+1 attempts: with 1000 ms and proRetries = 3,
        // each of four attempts gets 250 ms. A negative setting counts as zero, giving one attempt
        // with the whole budget.
        int retries = Math.max(0, b.proRetries);
        long perTryMs = Math.max(1, totalBudgetMs / Math.max(1, retries + 1));
        SolveStrategy.Result last = null;
        for (int i = 0; i <= retries; i++) {
            // Each attempt shifts the seed by a multiple of 7919, so attempt 2 with seed 10 runs
            // with 15848.
            long s = seed + (long) i * 7919L;
            long d = System.nanoTime() + ms(perTryMs);
            SolveStrategy.Result r = ComponentChainer.chain(ctx, ComponentChainer.Engine.V1, /*pro=*/true,
                    s, d, limits);
            // The first successful attempt wins. Later attempts run only after failures, and the
            // last failure is returned if none succeeds.
            if (r.success()) return r;
            last = r;
            // Interruption is checked only after a failed attempt and turns the outcome into
            // CANCELLED.
            if (Thread.currentThread().isInterrupted()) return SolveStrategy.Result.fail(SolveFailure.Code.CANCELLED);
        }
        return last != null ? last : SolveStrategy.Result.fail(SolveFailure.Code.NO_FEASIBLE_PLAN);
    }

    // —— MAX：分子图引擎 → 兜底精确单遍 ——
    private static SolveStrategy.Result runMax(SolverContext ctx, SearchLimits limits,
                                               long totalBudgetMs, long seed, SolveGoal goal) {
        NoteGeometry g = ctx.geometry();
        long deadline = System.nanoTime() + ms(totalBudgetMs);
        SolveStrategy.Result best = null;

        // 1) 分子图引擎先用 60% 预算
        long steinerSlice = Math.max(1, totalBudgetMs * 60 / 100);
        // The Steiner deadline is the overall deadline minus the unused 40%: with 1000 ms,
        // steinerSlice is 600 and the engine must finish by start + 600 ms.
        SolveStrategy.Result steiner = solveSteiner(ctx, deadline - ms(totalBudgetMs - steinerSlice));
        if (steiner.success() && PlacementValidator.isValid(ctx, steiner.placements())) best = steiner;

        // 2) 兜底/竞优：精确单遍（剩余时间），按目标比较
        long remainMs = Math.max(1, (deadline - System.nanoTime()) / 1_000_000);
        SolveStrategy.Result exact = MaxStrategy.solve(ctx, System.nanoTime() + ms(remainMs));
        // shouldReplace also requires success, so a failed exact result never becomes best. A
        // valid one replaces the Steiner plan only if GoalDecision prefers it.
        if (PlacementValidator.isValid(ctx, exact.placements()) && shouldReplace(goal, best, exact)) best = exact;

        if (best != null) return best;
        // With no usable plan, the exact pass's own failure is reported when it failed. If it
        // succeeded but failed validation, the code is NO_FEASIBLE_PLAN.
        return exact != null && !exact.success()
                ? SolveStrategy.Result.fail(exact.failure())
                : SolveStrategy.Result.fail(SolveFailure.Code.NO_FEASIBLE_PLAN);
    }

    // —— ULTRA：精确+分子图 多引擎多轮竞优 + 最后短迭代 ——
    private static SolveStrategy.Result runUltra(SolverContext ctx, SearchLimits limits,
                                                 long totalBudgetMs, long seed, SolveGoal goal) {
        Tc4Config.Budget b = Tc4Config.get().budget;
        NoteGeometry g = ctx.geometry();
        int anchors = g.anchors().size();
        long start = System.nanoTime();
        long hardDeadline = start + ms(totalBudgetMs);
        SolveStrategy.Result best = null;

        // 1) 锚少时优先尝试分子图与精确单遍
        boolean tryExact = anchors <= 10;
        if (tryExact) {
            // Step 1 reserves max(20 ms, 45%): with 1000 ms that is 450 ms, and Steiner may run
            // until start + 225 ms. The exact pass then gets 60% of whatever remains of the whole
            // budget, and runs only if more than 20 ms remain.
            long exactBudget = Math.max(20, totalBudgetMs * 45 / 100);
            // 分子图先用一半，精确单遍再用剩余时间的 60%；按目标取优
            SolveStrategy.Result steiner = solveSteiner(ctx, start + ms(exactBudget / 2));
            if (steiner.success() && PlacementValidator.isValid(ctx, steiner.placements())) best = steiner;
            long remainExact = Math.max(1, (hardDeadline - System.nanoTime()) / 1_000_000);
            if (remainExact > 20) {
                SolveStrategy.Result ex = MaxStrategy.solve(ctx, System.nanoTime() +
                        ms(remainExact * 60 / 100));
                if (ex.success() && PlacementValidator.isValid(ctx, ex.placements()) && shouldReplace(goal, best, ex)) {
                    best = ex;
                }
            }
        }

        // 2) 多引擎多轮竞优：V2 / V1 轮换
        long perEngineBudget = Math.max(50, totalBudgetMs * (tryExact ? 20 : 40) / 100);
        SolveStrategy.Result incumbent = ComponentChainer.chain(ctx, ComponentChainer.Engine.V2, /*pro=*/true,
                seed, start + ms(perEngineBudget), limits);
        if (incumbent.success() && PlacementValidator.isValid(ctx, incumbent.placements())
                && shouldReplace(goal, best, incumbent)) best = incumbent;

        int retries = Math.max(1, b.ultraProRetries);
        long remainAfterEngines = Math.max(1, (hardDeadline - System.nanoTime()) / 1_000_000);
        // Retry time shrinks once a plan exists: with 500 ms left and a best plan, 15% = 75 ms is
        // shared by the retries (25 ms each for three). Without a plan it is 70% = 350 ms.
        long extraBudget = Math.max(1, remainAfterEngines * (best != null ? 15 : 70) / 100);
        long perTry = Math.max(1, extraBudget / retries);
        for (int i = 0; i < retries && System.nanoTime() < hardDeadline; i++) {
            // Seeds step by multiples of 104729 starting at i+1. Even rounds use V2 and odd rounds
            // V1, and each deadline is capped at hardDeadline.
            long s = seed + (long) (i + 1) * 104729L;
            ComponentChainer.Engine engine = (i % 2 == 0) ? ComponentChainer.Engine.V2 : ComponentChainer.Engine.V1;
            long d = Math.min(hardDeadline, System.nanoTime() + ms(perTry));
            SolveStrategy.Result r = ComponentChainer.chain(ctx, engine, /*pro=*/true, s, d, limits);
            if (r.success() && PlacementValidator.isValid(ctx, r.placements()) && shouldReplace(goal, best, r)) {
                best = r;
            }
            // Unlike PRO, interruption is checked after every round, whether or not that round
            // improved best.
            if (Thread.currentThread().isInterrupted()) return SolveStrategy.Result.fail(SolveFailure.Code.CANCELLED);
        }

        // 3) 尚无可行解：用剩余时间跑精确单遍
        if (best == null) {
            // Step 3 gives all remaining time to the exact pass. Its success is returned without
            // validation here and relies on the gate in run.
            long remainMs = Math.max(1, (hardDeadline - System.nanoTime()) / 1_000_000);
            SolveStrategy.Result ex = MaxStrategy.solve(ctx, System.nanoTime() + ms(remainMs));
            if (ex.success()) return ex;
            return SolveStrategy.Result.fail(SolveFailure.Code.NO_FEASIBLE_PLAN);
        }

        // 4) 尝试用剩余时间竞优（最后短迭代）
        long remainMs = Math.max(1, (hardDeadline - System.nanoTime()) / 1_000_000);
        // The closing iteration runs only with more than 30 ms left and at most 14 anchors.
        // Steiner takes 20% of the remainder when step 1 ran, otherwise 35%.
        if (remainMs > 30 && anchors <= 14) {
            long steinerLimit = Math.max(1, remainMs * (tryExact ? 20 : 35) / 100);
            SolveStrategy.Result steiner = solveSteiner(ctx, System.nanoTime() + ms(steinerLimit));
            if (steiner.success() && PlacementValidator.isValid(ctx, steiner.placements()) && shouldReplace(goal, best, steiner)) {
                best = steiner;
            }
        }
        long remainMs2 = Math.max(1, (hardDeadline - System.nanoTime()) / 1_000_000);
        // The final exact pass gets everything left, but only if more than 30 ms remain and there
        // are at most 16 anchors.
        if (remainMs2 > 30 && anchors <= 16) {
            SolveStrategy.Result ex = MaxStrategy.solve(ctx, System.nanoTime() + ms(remainMs2));
            if (ex.success() && PlacementValidator.isValid(ctx, ex.placements()) && shouldReplace(goal, best, ex)) {
                best = ex;
            }
        }
        return best;
    }

    /** 候选 cand 是否应替换当前 best（cand 须成功）。 */
    private static boolean shouldReplace(SolveGoal goal, SolveStrategy.Result best, SolveStrategy.Result cand) {
        if (cand == null || !cand.success()) return false;
        // Cost comes from GoalDecision.costOf over the placements. With no best yet, GoalDecision
        // decides against a null incumbent, so even the first candidate's acceptance is its
        // decision.
        GoalDecision.Candidate c = GoalDecision.Candidate.of(true, true, GoalDecision.costOf(cand.placements()));
        if (best == null) return GoalDecision.shouldReplace(goal, null, c);
        GoalDecision.Candidate m = GoalDecision.Candidate.of(best.success(), true,
                GoalDecision.costOf(best.placements()));
        return GoalDecision.shouldReplace(goal, m, c);
    }

    private static SolveStrategy.Result solveSteiner(SolverContext ctx, long deadlineNs) {
        // An expired deadline returns TIMEOUT without calling the engine.
        if (System.nanoTime() >= deadlineNs) return SolveStrategy.Result.fail(SolveFailure.Code.TIMEOUT);
        SteinerEngineV2.SteinerResult sr = SteinerEngineV2.solve(ctx, deadlineNs);
        if (!sr.success()) return SolveStrategy.Result.fail(sr.failure());
        // The placements are copied into a LinkedHashMap, keeping the engine's iteration order,
        // before being wrapped as a Result.
        Map<HexCoord, String> p = new LinkedHashMap<>(sr.placements());
        return SolveStrategy.Result.ok(p);
    }

    /**
     * Converts milliseconds to nanoseconds with a 1 ms floor, so zero or negative budgets such as
     * ms(0) still yield 1_000_000 ns.
     */
    private static long ms(long v) { return Math.max(1, v) * 1_000_000L; }
}
