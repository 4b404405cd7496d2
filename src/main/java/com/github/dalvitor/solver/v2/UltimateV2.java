/*
 * Picks a solving mode from the anchor and blank counts and runs it. In FLASH, PRO and ULTRA,
 * anchor components are joined one at a time: the largest is linked to its nearest other anchor
 * component by PathEngineV2, absorbs it and the path hexes, and the loop repeats until one is
 * left. A failed path search hands the whole note to ProStrategy or FlashStrategy. MAX runs the
 * Steiner search on part of the time and falls back to MaxUltimate.
 */
package com.github.dalvitor.solver.v2;

import com.github.dalvitor.config.SolveMode;
import com.github.dalvitor.solver.AdaptiveBudget;
import com.github.dalvitor.solver.FlashStrategy;
import com.github.dalvitor.solver.HexDistance;
import com.github.dalvitor.solver.MaxUltimate;
import com.github.dalvitor.solver.NoteGeometry;
import com.github.dalvitor.solver.ProStrategy;
import com.github.dalvitor.solver.SearchLimits;
import com.github.dalvitor.solver.SolveFailure;
import com.github.dalvitor.solver.SolveStrategy;
import com.github.dalvitor.solver.SolverContext;
import com.github.dalvitor.solver.domain.HexCoord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Strategy router (v2).
 *
 * <ul>
 *   <li>FLASH, PRO and ULTRA modes: chain anchor components together with {@link PathEngineV2}.</li>
 *   <li>MAX mode: {@link SteinerEngineV2}, with {@link MaxUltimate} as fallback.</li>
 * </ul>
 */
public final class UltimateV2 {

    private UltimateV2() {}

    public static SolveStrategy.Result solve(SolverContext ctx, long deadlineNs, long seed) {
        if (ctx == null) return SolveStrategy.Result.fail(SolveFailure.Code.INVALID_CONTEXT);
        if (!ctx.valid()) return SolveStrategy.Result.fail(ctx.failure());
        NoteGeometry g = ctx.geometry();
        int A = g.anchors().size();
        int blanks = g.blanks().size();
        SolveMode mode = AdaptiveBudget.suggestMode(A, blanks);
        return switch (mode) {
            case FLASH -> chainComponents(ctx, deadlineNs, seed, false);
            case PRO -> chainComponents(ctx, deadlineNs, seed, true);
            case MAX -> maxSolve(ctx, deadlineNs);
            // ULTRA takes the same route as PRO.
            case ULTRA -> chainComponents(ctx, deadlineNs, seed, true);
        };
    }

    private static SolveStrategy.Result chainComponents(SolverContext ctx, long deadlineNs, long seed, boolean pro) {
        NoteGeometry g = ctx.geometry();
        List<Set<HexCoord>> todo = new ArrayList<>();
        // Copies are merged in place, so the geometry's own component sets are left unchanged.
        for (Set<HexCoord> c : g.components()) todo.add(new HashSet<>(c));
        // A single seeded generator drives both tie-breaking here and PathEngineV2, so the same
        // seed repeats the same run.
        Random rng = new Random(seed);
        LinkedHashMap<HexCoord, String> placements = new LinkedHashMap<>();
        while (countAnchorComponentsLocal(todo, g) > 1) {
            if (Thread.currentThread().isInterrupted()) return SolveStrategy.Result.fail(SolveFailure.Code.CANCELLED);
            if (System.nanoTime() > deadlineNs) return SolveStrategy.Result.fail(SolveFailure.Code.TIMEOUT);
            Set<HexCoord> big = chooseBig(todo, g);
            Set<HexCoord> bestOther = null;
            int bestGeo = Integer.MAX_VALUE;
            for (Set<HexCoord> c : todo) {
                if (c == big || !g.isAnchorComponent(c)) continue;
                int d = HexDistance.setToSet(big, c);
                if (d < bestGeo) { bestGeo = d; bestOther = c; }
                else if (d == bestGeo && rng.nextBoolean()) bestOther = c;
            }
            if (bestOther == null) return SolveStrategy.Result.fail(SolveFailure.Code.NO_TARGET_COMPONENT);

            // Earlier placements are passed in so the new path can build on hexes already filled.
            PathEngineV2.PathResultV2 search = PathEngineV2.findPath(
                    ctx, big, bestOther, placements, rng, deadlineNs, pro, SearchLimits.defaults());
            // Placements gathered in earlier rounds are dropped; the fallback starts from the
            // whole note.
            if (!search.found()) {
                // Fall back to a strategy that solves the whole note on its own.
                return pro
                        ? ProStrategy.solve(ctx, deadlineNs, seed)
                        : FlashStrategy.solve(ctx, deadlineNs, seed);
            }
            for (PathEngineV2.PathPlacement p : search.path()) placements.put(p.hex(), p.aspect());
            // Path hexes join the growing component so the next distance checks and path searches
            // start from them too.
            big.addAll(bestOther);
            for (PathEngineV2.PathPlacement p : search.path()) big.add(p.hex());
            todo.remove(bestOther);
        }
        // If the note already had one anchor component or none, this returns an empty map.
        return SolveStrategy.Result.ok(placements);
    }

    /**
     * Largest anchor component by hex count, keeping the first on ties; null if none exists.
     */
    private static Set<HexCoord> chooseBig(List<Set<HexCoord>> todo, NoteGeometry g) {
        Set<HexCoord> best = null;
        for (Set<HexCoord> c : todo) {
            if (!g.isAnchorComponent(c)) continue;
            if (best == null || c.size() > best.size()) best = c;
        }
        return best;
    }

    private static int countAnchorComponentsLocal(List<Set<HexCoord>> comps, NoteGeometry g) {
        int n = 0;
        for (Set<HexCoord> c : comps) if (g.isAnchorComponent(c)) n++;
        return n;
    }

    /**
     * The Steiner search gets 70% of the time left; with 1,000 ms remaining it stops after about
     * 700 ms, and MaxUltimate may use the rest up to the original deadline.
     */
    private static SolveStrategy.Result maxSolve(SolverContext ctx, long deadlineNs) {
        // Try V2 Steiner with 70% budget, fall back to MaxUltimate.
        long v2Deadline = System.nanoTime() + (long)((deadlineNs - System.nanoTime()) * 0.7);
        SteinerEngineV2.SteinerResult v2 = SteinerEngineV2.solve(ctx, v2Deadline);
        if (v2.success()) return SolveStrategy.Result.ok(v2.placements());
        return MaxUltimate.solve(ctx, deadlineNs);
    }
}
