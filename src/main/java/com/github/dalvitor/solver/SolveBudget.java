/*
 * Tracks how much work a search has used. Each shouldContinue call counts one expansion, and only
 * every 64th call checks for thread interruption, the expansion cap and an absolute
 * System.nanoTime deadline. The first reason found is latched. After that every call returns false
 * at once, and stopReason and wasCancelled report why.
 */
package com.github.dalvitor.solver;

public final class SolveBudget {
    public static final int CHECK_MASK_BITS = 6;
    /**
     * Low six bits set (63), so the costly checks run only when the count is a multiple of 64.
     */
    private static final int CHECK_MASK = (1 << CHECK_MASK_BITS) - 1;
    public static final int DEFAULT_MAX_EXPANSIONS = 120_000;

    private final long deadlineNs;
    private final int maxExpansions;
    private long expansions;
    private boolean stopped;
    private SolveFailure.Code stopCode;

    public SolveBudget(long deadlineNs) {
        this(deadlineNs, DEFAULT_MAX_EXPANSIONS);
    }

    public SolveBudget(long deadlineNs, int maxExpansions) {
        this.deadlineNs = deadlineNs;
        this.maxExpansions = maxExpansions;
    }

    /**
     * Checks run in the order interrupt, cap, deadline, so an interrupted thread reports CANCELLED
     * even past its deadline. A cap of 0 or less disables the cap. With the default 120000 the
     * stop lands on call 120064, the first checked count above the cap.
     */
    public boolean shouldContinue() {
        if (stopped) return false;
        expansions++;
        if ((expansions & CHECK_MASK) != 0) return true;
        if (Thread.currentThread().isInterrupted()) return stop(SolveFailure.Code.CANCELLED);
        if (maxExpansions > 0 && expansions > maxExpansions) return stop(SolveFailure.Code.EXPANSION_LIMIT);
        return System.nanoTime() <= deadlineNs || stop(SolveFailure.Code.TIMEOUT);
    }

    private boolean stop(SolveFailure.Code code) {
        stopped = true;
        stopCode = code;
        return false;
    }

    public int expansions() {
        return (int) Math.min(Integer.MAX_VALUE, expansions);
    }

    public int maxExpansions() {
        return maxExpansions;
    }

    /**
     * If nothing was latched yet, this returns CANCELLED when the thread is interrupted and
     * TIMEOUT otherwise.
     */
    public SolveFailure.Code stopReason() {
        if (stopCode != null) return stopCode;
        return Thread.currentThread().isInterrupted() ? SolveFailure.Code.CANCELLED : SolveFailure.Code.TIMEOUT;
    }

    public boolean wasCancelled() {
        return stopCode == SolveFailure.Code.CANCELLED || Thread.currentThread().isInterrupted();
    }

    public long deadlineNs() {
        return deadlineNs;
    }
}
