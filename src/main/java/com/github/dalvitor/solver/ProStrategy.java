package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.HexCoord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Pro strategy: repeatedly merges anchor components, each link solved by A*
 * pathfinding under aspect-travel cost with safety checks.
 *
 * <p>Ties are broken with seeded randomness so repeated attempts with
 * different seeds can explore distinct routes.
 */
public final class ProStrategy {
        /** Default candidate width for pro path search. */
        public static final int PRO_CANDIDATE_LIMIT = 16;
        /** Default A* expansion ceiling. */
        public static final int PRO_MAX_EXPANSIONS = 120_000;
        /** Default number of randomised attempts. */
        public static final int PRO_RANDOM_RETRIES = 60;

    private ProStrategy() {}

        /**
         * Solve with production-default search limits.
         */
    public static SolveStrategy.Result solve(SolverContext ctx, long deadlineNs, long seed) {
        return solve(ctx, deadlineNs, seed, SearchLimits.defaults());
    }

        /**
         * Repeatedly merges the largest anchor component with the geometrically
         * nearest other anchor component via an aspect-cost A* path.
         *
         * @param deadlineNs total solve deadline shared with every A* expansion
         * @param seed       deterministic tie-breaker seed for one randomised attempt
         * @return the complete placement, or the first failure (timeout,
         *         cancellation, missing target or failed path search)
         */
    public static SolveStrategy.Result solve(SolverContext ctx, long deadlineNs, long seed,
                                             SearchLimits limits) {
        if (!ctx.valid()) return SolveStrategy.Result.fail(ctx.failure());
        NoteGeometry g = ctx.geometry();
        List<Set<HexCoord>> todo = new ArrayList<>();
        // Copies let merging grow these sets without changing the sets held by the geometry.
        for (Set<HexCoord> c : g.components()) todo.add(new HashSet<>(c));
        Random rng = new Random(seed);
        Map<HexCoord, String> placements = new LinkedHashMap<>();
        int totalExpansions = 0;

        // Each pass either returns or removes one component, so the loop ends.
        while (FlashStrategy.countAnchorComponents(todo, g) > 1) {
            if (Thread.currentThread().isInterrupted()) {
                return SolveStrategy.Result.fail(SolveFailure.Code.CANCELLED, totalExpansions);
            }
            if (System.nanoTime() > deadlineNs) {
                return SolveStrategy.Result.fail(SolveFailure.Code.TIMEOUT, totalExpansions);
            }

            // Largest anchor component as the pivot; pick the geometrically
            // closest other anchor component as the A* target.
            Set<HexCoord> big = chooseBigComponent(todo, g);
            Set<HexCoord> bestOther = null;
            int bestGeo = Integer.MAX_VALUE;
            for (Set<HexCoord> c : todo) {
                if (c == big || !g.isAnchorComponent(c)) continue;
                int d = HexDistance.setToSet(big, c);
                if (d < bestGeo) { bestGeo = d; bestOther = c; }
                else if (d == bestGeo && rng.nextBoolean()) bestOther = c;     // tie jitter
            }
            // No other anchor component was found to link to.
            if (bestOther == null) return SolveStrategy.Result.fail(SolveFailure.Code.NO_TARGET_COMPONENT, totalExpansions);

            // The run shares one rng, so a seed reproduces every choice in it. Earlier paths are
            // passed in as occupied cells.
            ProPathSearch.PathResult search = ProPathSearch.findAStarPath(ctx, big, bestOther, placements, rng, deadlineNs, true, limits);
            totalExpansions += search.expansions();
            if (!search.found()) return SolveStrategy.Result.fail(search.failure(), totalExpansions);

            List<ProPathSearch.Placement> path = search.path();
            for (ProPathSearch.Placement p : path) {
                placements.put(p.hex(), p.aspect());
            }
            // The target component and the new path cells join the pivot.
            big.addAll(bestOther);
            for (ProPathSearch.Placement p : path) big.add(p.hex());
            todo.remove(bestOther);
        }
        return SolveStrategy.Result.ok(placements, totalExpansions);
    }

    /** Largest anchor component; ties go to the one with more boundary edges. */
    private static Set<HexCoord> chooseBigComponent(List<Set<HexCoord>> todo, NoteGeometry g) {
        Set<HexCoord> best = null;
        for (Set<HexCoord> c : todo) {
            if (!g.isAnchorComponent(c)) continue;
            // This returns null only when no anchor component exists, which the loop condition
            // rules out.
            if (best == null || c.size() > best.size()) { best = c; }
            else if (c.size() == best.size()) {
                if (boundaryCount(c) > boundaryCount(best)) best = c;
            }
        }
        return best;
    }

    private static int boundaryCount(Set<HexCoord> c) {
        int n = 0;
        // Counts cell edges that leave the set. A single hex gives 6, and two adjacent hexes give
        // 10.
        for (HexCoord h : c) for (int d = 0; d < 6; d++) if (!c.contains(h.neighbor(d))) n++;
        return n;
    }

}
