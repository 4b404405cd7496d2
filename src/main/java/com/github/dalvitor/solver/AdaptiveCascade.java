package com.github.dalvitor.solver;

import com.github.dalvitor.config.SolveGoal;
import com.github.dalvitor.config.SolveMode;
import com.github.dalvitor.config.Tc4Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Plans an easy-to-hard cascade of solve levels for a selected difficulty.
 *
 * Rules:
 *   - the ladder is FLASH -> PRO -> MAX -> ULTRA, climbed from FLASH up to the selected mode;
 *   - the total wall-clock is split across those levels, so the total stays bounded;
 *   - each level gets a deterministic per-level seed.
 *
 * Pure planning only.
 */
public final class AdaptiveCascade {
    private static final SolveMode[] LADDER = {
            SolveMode.FLASH, SolveMode.PRO, SolveMode.MAX, SolveMode.ULTRA
    };
    // Percent of the total wall-clock given to each level below the selected one
    // (indexed by ladder position); the selected level gets the rest.
    private static final int[] SLICES = {15, 25, 25, 35};

    private AdaptiveCascade() {
    }

    /** One cascade level: the mode, its slice of budget, its seed, and the goal it runs. */
    public record Level(SolveMode mode, long budgetMs, long seed, SolveGoal goal) {
    }

    /** Outcome of a cascade. */
    public record Outcome(SolveStrategy.Result result, int levels, int level) {
        public boolean success() {
            return result != null && result.success();
        }

        public int levelsUsed() {
            return levels;
        }
    }

    /**
     * Plans the cascade from the lowest level up to {@code selected} (DEFAULT when null).
     * {@code totalMs} is the whole cascade wall-clock; each level gets a weighted slice and the
     * last level gets the rest.
     */
    public static List<Level> plan(SolveMode selected, long totalMs, SolveGoal goal) {
        List<Level> levels = new ArrayList<>();
        // A null selection is replaced by SolveMode.DEFAULT before the ladder lookup.
        SolveMode cap = selected == null ? SolveMode.DEFAULT : selected;
        int capIndex = indexOf(cap);
        // A mode missing from the ladder plans a single FLASH level.
        if (capIndex < 0) {
            capIndex = 0;
        }
        // A total of zero or less is treated as 1 ms for the last level's remainder.
        long remaining = Math.max(1L, totalMs);
        long seedBase = 104_729L;
        for (int i = 0; i <= capIndex; i++) {
            SolveMode m = LADDER[i];
            // Lower slices are taken from totalMs, not from what remains. Example: 10000 ms up to
            // MAX gives FLASH 1500, PRO 2500 and MAX the remaining 6000.
            long slice = i == capIndex
                    ? remaining
                    : Math.max(1L, (totalMs * SLICES[i]) / 100L);
            // The seed is 104729 × (ladder position + 1). It depends only on position, not on
            // budget or goal.
            levels.add(new Level(m, slice, seedBase + i * 104_729L, goal));
            remaining -= slice;
            // The remainder is kept at 1 ms or more, so with a very small totalMs the planned
            // slices can add up to more than totalMs.
            if (remaining <= 0L) {
                remaining = 1L;
            }
        }
        return levels;
    }

    public static int indexOf(SolveMode mode) {
        for (int i = 0; i < LADDER.length; i++) {
            if (LADDER[i] == mode) {
                return i;
            }
        }
        return -1;
    }

    /** Position of the selected mode in the ladder (0=FLASH ... 3=ULTRA). */
    public static int ladderIndex(SolveMode mode) {
        // Unknown or null modes map to FLASH's position 0.
        return Math.max(0, indexOf(mode));
    }

    /** Number of ladder levels (FLASH..ULTRA). */
    public static int ladderSize() {
        return LADDER.length;
    }

    /** The budget.adaptiveBudget config flag; true when the config cannot be read. */
    public static boolean enabled() {
        try {
            Tc4Config cfg = Tc4Config.get();
            return cfg != null && cfg.budget != null && cfg.budget.adaptiveBudget;
        } catch (Throwable t) {
            return true;
        }
    }
}
