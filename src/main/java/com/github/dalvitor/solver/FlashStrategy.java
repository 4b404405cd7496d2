/*
 * Connects all anchor components of a board by repeatedly joining two of them. Each round it takes
 * the largest anchor component, picks the anchor component geometrically nearest to it, and asks
 * ProPathSearch for an A* path between the two, passing in every placement made so far. The path's
 * cells are recorded as placements and both components are merged into the large one. This repeats
 * until one anchor component remains, or until a cancel, timeout or failed search ends the run.
 * The search expansion count is summed and reported either way.
 */
package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.HexCoord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Greedy connector: repeatedly pick the largest anchor component and the geometrically closest
 * other anchor component (random tie-break), then connect them with an A* path.
 */
public final class FlashStrategy {

    private FlashStrategy() {
    }

    public static SolveStrategy.Result solve(SolverContext ctx, long deadlineNs, long seed) {
        return solve(ctx, deadlineNs, seed, SearchLimits.defaults());
    }

    public static SolveStrategy.Result solve(
            SolverContext ctx,
            long deadlineNs,
            long seed,
            SearchLimits limits
    ) {
        if (!ctx.valid()) {
            return SolveStrategy.Result.fail(ctx.failure());
        }
        NoteGeometry g = ctx.geometry();
        List<Set<HexCoord>> todo = new ArrayList<>();
        for (Set<HexCoord> c : g.components()) {
            // Components are copied into mutable sets because the chosen large component grows in
            // place as others are merged into it.
            todo.add(new HashSet<>(c));
        }

        Random rng = new Random(seed);
        LinkedHashMap<HexCoord, String> placements = new LinkedHashMap<>();
        int total = 0;

        // Each round merges one component away, so the loop ends after at most one fewer rounds
        // than there are anchor components, unless it fails first.
        while (countAnchorComponents(todo, g) > 1) {
            if (Thread.currentThread().isInterrupted()) {
                return SolveStrategy.Result.fail(SolveFailure.Code.CANCELLED, total);
            }
            if (System.nanoTime() > deadlineNs) {
                return SolveStrategy.Result.fail(SolveFailure.Code.TIMEOUT, total);
            }
            Set<HexCoord> big = chooseBigComponent(todo, g);
            Set<HexCoord> bestOther = null;
            int bestGeo = Integer.MAX_VALUE;
            for (Set<HexCoord> c : todo) {
                if (c == big || !g.isAnchorComponent(c)) {
                    continue;
                }
                // On each tie a coin flip from the seeded Random decides whether the later
                // component replaces the current pick, so the same seed always makes the same
                // choices.
                int d = HexDistance.setToSet(big, c);
                if (d < bestGeo) {
                    bestGeo = d;
                    bestOther = c;
                } else if (d == bestGeo && rng.nextBoolean()) {
                    bestOther = c;
                }
            }
            if (bestOther == null) {
                return SolveStrategy.Result.fail(SolveFailure.Code.NO_TARGET_COMPONENT, total);
            }

            // The existing placements are passed in so the new path can build on cells already
            // filled by earlier rounds.
            ProPathSearch.PathResult search = ProPathSearch.findAStarPath(
                    ctx, big, bestOther, placements, rng, deadlineNs, false, limits
            );
            total += search.expansions();
            if (!search.found()) {
                return SolveStrategy.Result.fail(search.failure(), total);
            }
            List<ProPathSearch.Placement> path = search.path();
            for (ProPathSearch.Placement p : path) {
                placements.put(p.hex(), p.aspect());
            }
            // The large component absorbs the target and every path cell, so the next round
            // measures distance from the grown region.
            big.addAll(bestOther);
            for (ProPathSearch.Placement p : path) {
                big.add(p.hex());
            }
            todo.remove(bestOther);
        }
        return SolveStrategy.Result.ok(placements, total);
    }

    static int countAnchorComponents(List<Set<HexCoord>> comps, NoteGeometry g) {
        int n = 0;
        for (Set<HexCoord> c : comps) {
            if (g.isAnchorComponent(c)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Because the comparison is strictly greater, the first component of the largest size wins a
     * tie. The result is null when no anchor component is left.
     */
    static Set<HexCoord> chooseBigComponent(List<Set<HexCoord>> todo, NoteGeometry g) {
        Set<HexCoord> best = null;
        for (Set<HexCoord> c : todo) {
            if (g.isAnchorComponent(c) && (best == null || c.size() > best.size())) {
                best = c;
            }
        }
        return best;
    }
}
