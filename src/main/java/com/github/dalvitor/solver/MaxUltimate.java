/*
 * Runs one seed search through ProStrategy under a short deadline, then repeated MaxStrategy
 * searches that all share the caller's deadline, keeping each successful result that improves()
 * accepts. A single SolveBudget built from that deadline gates every loop, and the expansions of
 * every run, failed or not, are summed into the returned result. The outer rounds stop early once
 * a solution exists and either the caller asked for early exit or two rounds in a row brought no
 * improvement. An interrupted thread turns any outcome into a cancellation failure.
 */
package com.github.dalvitor.solver;

import java.util.Map;

/**
 * Portfolio solver built on Max.
 *
 * <p>Pro produces a seed, then a few time-sliced rounds of Max search follow, each with a
 * small refinement loop. The success with the fewest placements is returned.</p>
 */
public final class MaxUltimate {
    private MaxUltimate() {
    }

    public static SolveStrategy.Result solve(SolverContext ctx, long deadlineNs) {
        return solve(ctx, deadlineNs, SearchLimits.defaults(), false);
    }

    public static SolveStrategy.Result solve(SolverContext ctx, long deadlineNs, SearchLimits limits) {
        return solve(ctx, deadlineNs, limits, false);
    }

    public static SolveStrategy.Result solve(SolverContext ctx, long deadlineNs, SearchLimits limits,
            boolean earlyExitOnFirstSolution) {
        SolveStrategy.Result best = null;
        int totalExpansions = 0;
        SolveBudget budget = new SolveBudget(deadlineNs, 0);
        SearchLimits effectiveLimits = limits == null ? SearchLimits.defaults() : limits;
        // Give Pro at most MAX_SEED_BUDGET_MS to find a seed.
        long now = System.nanoTime();
        // The seed deadline is now plus the smaller of 700 ms and the whole milliseconds left,
        // never less than 1 ms: with 5 s left that is 700 ms, and with 200 ms left it is 200 ms.
        long seedDeadline = Math.min(deadlineNs, now + ms(Math.min(MAX_SEED_BUDGET_MS, Math.max(1L, (deadlineNs - now) / 1_000_000L))));
        SolveStrategy.Result seed = ProStrategy.solve(ctx, seedDeadline, 7160152L, effectiveLimits);
        totalExpansions += seed.expansions();
        if (seed != null && seed.success()) best = seed;

        int noImprove = 0;
        for (int round = 0; round < MAX_PORTFOLIO_ROUNDS && budget.shouldContinue(); round++) {
            long leftNs = deadlineNs - System.nanoTime();
            if (leftNs <= 0) break;
            // Split the remaining time across the rounds left, at most 7 s per slice.
            long sliceMs = Math.max(1L, Math.min(7_000L, leftNs / 1_000_000L / Math.max(1, MAX_PORTFOLIO_ROUNDS - round)));
            boolean improvedThisRound = false;
            SolveStrategy.Result candidate = MaxStrategy.solve(ctx, System.nanoTime() + ms(sliceMs));
            totalExpansions += candidate.expansions();
            if (improves(candidate, best)) {
                best = candidate;
                improvedThisRound = true;
            }
            if (best != null && budget.shouldContinue()) {
                // The number of refinement runs grows with the round: 1 in round 0, 2 in round 1,
                // and so on, up to MAX_REFINEMENT_ROUNDS. When early exit is requested, no
                // refinement runs in round 0 once a solution exists.
                int refinements = Math.min(MAX_REFINEMENT_ROUNDS, 1 + round);
                for (int i = 0; i < refinements && budget.shouldContinue()
                        && !(earlyExitOnFirstSolution && best != null && round == 0); i++) {
                    long remainingMs = Math.max(1L, (deadlineNs - System.nanoTime()) / 1_000_000L);
                    // Refinement slice: at most 300ms, or the remaining budget if less.
                    long refineSlice = Math.min(300L, remainingMs);
                    SolveStrategy.Result improved = MaxStrategy.solve(ctx, System.nanoTime() + ms(refineSlice));
                    totalExpansions += improved.expansions();
                    if (improves(improved, best)) {
                        best = improved;
                        improvedThisRound = true;
                    }
                }
            }
            // Any improvement in the round resets the counter, so early stopping needs consecutive
            // rounds without a gain.
            noImprove = improvedThisRound ? 0 : noImprove + 1;
            if ((earlyExitOnFirstSolution && best != null) || noImprove >= EARLY_STOP_NO_IMPROVE_ROUNDS && best != null) {
                break;
            }
        }
        if (best == null && budget.shouldContinue()) {
            long leftMs = Math.max(1L, (deadlineNs - System.nanoTime()) / 1_000_000L);
            SolveStrategy.Result finalAttempt = MaxStrategy.solve(ctx,
                    System.nanoTime() + ms(leftMs));
            totalExpansions += finalAttempt.expansions();
            if (finalAttempt != null && finalAttempt.success()) best = finalAttempt;
        }
        if (Thread.currentThread().isInterrupted()) {
            return SolveStrategy.Result.fail(SolveFailure.Code.CANCELLED, totalExpansions);
        }
        // The placements come from the best run, but the expansion count covers every run made.
        return best != null
                ? new SolveStrategy.Result(true, best.placements(), best.failure(), totalExpansions)
                : SolveStrategy.Result.fail(SolveFailure.Code.NO_FEASIBLE_PLAN, totalExpansions);
    }

    private static boolean improves(SolveStrategy.Result candidate, SolveStrategy.Result incumbent) {
        if (candidate == null || !candidate.success()) return false;
        if (incumbent == null) return true;
        return score(candidate) < score(incumbent);
    }

    /**
     * The score depends only on the placement count times one million. Two successes with equal
     * counts therefore score the same, and improves() keeps the incumbent. A null placements map
     * scores 0.
     */
    public static long score(SolveStrategy.Result r) {
        if (r == null || !r.success()) return Long.MAX_VALUE;
        Map<?, String> placements = r.placements();
        long place = placements == null ? 0 : placements.size();
        return place * 1_000_000L;
    }

    private static final long MAX_SEED_BUDGET_MS = 700L;
    private static final int MAX_PORTFOLIO_ROUNDS = 4;
    private static final int MAX_REFINEMENT_ROUNDS = 6;
    private static final int EARLY_STOP_NO_IMPROVE_ROUNDS = 2;

    private static long ms(long v) {
        return v * 1_000_000L;
    }
}
