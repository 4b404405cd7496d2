package com.github.dalvitor.solver;

import com.github.dalvitor.config.SolveMode;
import com.github.dalvitor.config.Tc4Config;

/**
 * Scales a solve's time budget to the problem size: larger anchor/blank products get
 * proportionally more time, smaller ones less.
 *
 * scale = min-scale + (max-scale - min-scale) * sqrt(size / norm), where size is the
 * anchor*blank product clamped to norm. The square root makes early growth steeper, then
 * tapers. size<=0 gives min-scale; size>=norm gives max-scale.
 *
 * Pure and deterministic; the budget.adaptiveBudget config flag gates the scaling.
 */
public final class AdaptiveBudget {
    /**
     * Any anchor*blank product of 600 or more gets the full max scale.
     */
    private static final double SIZE_NORM_MAX = 600.0;
    private static final double CURVE_EXPONENT = 0.5;

    private AdaptiveBudget() {
    }

    /** Budget for {@code mode} on a grid with the given anchor/blank counts, clamped to 1..120000 ms.
     *  A null config uses the default budget settings; when adaptive scaling is off the base
     *  mode budget is returned unchanged. */
    public static long budgetMs(SolveMode mode, int anchors, int blanks, Tc4Config cfg) {
        // A null config falls back to a freshly constructed Budget with default fields.
        Tc4Config.Budget b = cfg == null ? new Tc4Config.Budget() : cfg.budget;
        long base = baseMs(mode, b);
        if (!b.adaptiveBudget) {
            return base;
        }
        double scale = scale(anchors, blanks, b);
        // Example: 10 anchors × 15 blanks = 150, norm 0.25, factor 0.5. With scales 0.5 and 1.5,
        // the result is 1.0 × base.
        long scaled = Math.round(base * scale);
        // The clamp applies even when the configured scales are zero, negative or very large.
        return Math.max(1L, Math.min(120_000L, scaled));
    }

    private static long baseMs(SolveMode mode, Tc4Config.Budget b) {
        return switch (mode) {
            case FLASH -> b.flashMs;
            case PRO -> b.proMs;
            case MAX -> b.maxMs;
            case ULTRA -> b.ultraMs;
        };
    }

    public static double scale(int anchors, int blanks, Tc4Config.Budget b) {
        // Negative counts count as 0. Multiplying in double avoids int overflow.
        double size = (double) Math.max(0, anchors) * Math.max(0, blanks);
        double norm = Math.min(1.0, size / SIZE_NORM_MAX);
        double factor = Math.sqrt(norm);
        double lo = b.adaptiveScaleMin;
        double hi = b.adaptiveScaleMax;
        return lo + (hi - lo) * factor;
    }

    /**
     * Suggests a starting mode from the grid size: FLASH for the smallest boards, PRO for
     * mid-sized ones, ULTRA otherwise.
     */
    public static SolveMode suggestMode(int anchors, int blanks) {
        // Blanks are floored at 1 but anchors are not, so zero or negative anchors give FLASH.
        // Example: 3×2=6 gives FLASH, 3×6=18 gives PRO, 4×5=20 gives ULTRA. MAX is never
        // suggested.
        double size = (double) anchors * Math.max(1, blanks);
        if (size <= 6) {
            return SolveMode.FLASH;
        }
        if (size <= 18) {
            return SolveMode.PRO;
        }
        return SolveMode.ULTRA;
    }
}
