package com.github.dalvitor.solver;

import com.github.dalvitor.config.Tc4Config;

/**
 * Configurable limits for expensive search paths.
 *
 * @param maxExpansions maximum A* expansions per search; non-positive values are passed on as {@code 0}
 * @param candidateLimit candidate branching cap, or {@code <= 0} for unlimited
 */
public record SearchLimits(int maxExpansions, int candidateLimit) {
    /** Default A* expansion limit. */
    public static final int DEFAULT_MAX_EXPANSIONS = 120_000;
    /** Pro randomized path-search candidate-width default. */
    public static final int DEFAULT_CANDIDATE_LIMIT = 16;

    /** @return zero-configuration defaults */
    public static SearchLimits defaults() {
        return new SearchLimits(DEFAULT_MAX_EXPANSIONS, DEFAULT_CANDIDATE_LIMIT);
    }

    /** @return limits from configuration, defaulting when config is absent */
    public static SearchLimits from(Tc4Config cfg) {
        // A missing config or budget section gives defaults. Configured values are taken as-is and
        // normalised only by the effective accessors.
        return cfg != null && cfg.budget != null
                ? new SearchLimits(cfg.budget.maxExpansions, cfg.budget.candidateLimit)
                : defaults();
    }

    /**
     * @return maximum expansions, with non-positive values mapped to {@code 0}
     */
    public int effectiveMaxExpansions() {
        // A non-positive value becomes 0, not unlimited, unlike the candidate limit.
        return maxExpansions <= 0 ? 0 : maxExpansions;
    }

    /**
     * @return candidate-width limit, with non-positive values represented as unlimited
     */
    public int effectiveCandidateLimit() {
        // Integer.MAX_VALUE means any candidate list is within the limit, so candidate selection
        // returns it whole.
        return candidateLimit <= 0 ? Integer.MAX_VALUE : candidateLimit;
    }
}
