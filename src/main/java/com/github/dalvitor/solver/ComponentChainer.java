/*
 * Joins the geometry's anchor components into one through repeated path searches. Each round takes
 * the largest anchor component and the nearest other anchor component, then asks the chosen engine
 * for a path between them. The resulting cells and aspects go into an insertion-ordered placement
 * map, which every later search receives. The target and the path cells are then merged into the
 * large set. The result is ok once one or fewer anchor components remain, and fail on interrupt,
 * deadline, a missing target or a failed path.
 */
package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.HexCoord;
import com.github.dalvitor.solver.v2.PathEngineV2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Iteratively connects anchor components by repeatedly finding a path from the largest
 * remaining anchor island to the nearest other anchor island, merging them, until one
 * anchor component is left. Each path search sees the placements made so far.
 */
public final class ComponentChainer {
    private ComponentChainer() {}

    /** Which pathing engine drives each chain link. */
    public enum Engine { V1, V2 }

    /**
     * deadlineNs is an absolute System.nanoTime value. The one seeded Random decides distance ties
     * and is also handed to the path engines.
     */
    public static SolveStrategy.Result chain(SolverContext ctx,
                                             Engine engine,
                                             boolean pro,
                                             long seed,
                                             long deadlineNs,
                                             SearchLimits limits) {
        if (ctx == null) return SolveStrategy.Result.fail(SolveFailure.Code.INVALID_CONTEXT);
        if (!ctx.valid()) return SolveStrategy.Result.fail(ctx.failure());
        NoteGeometry g = ctx.geometry();
        List<Set<HexCoord>> todo = new ArrayList<>();
        // Components are copied, so the merging below changes only these local sets and never the
        // geometry's own.
        for (Set<HexCoord> c : g.components()) todo.add(new HashSet<>(c));
        Random rng = new Random(seed);
        LinkedHashMap<HexCoord, String> placements = new LinkedHashMap<>();
        int totalExpansions = 0;
        while (countAnchorComponents(todo, g) > 1) {
            if (Thread.currentThread().isInterrupted()) {
                return SolveStrategy.Result.fail(SolveFailure.Code.CANCELLED, totalExpansions);
            }
            // Checked once per round, so a single search only stops at the deadline if the engine
            // enforces it itself.
            if (System.nanoTime() > deadlineNs) return SolveStrategy.Result.fail(SolveFailure.Code.TIMEOUT, totalExpansions);
            Set<HexCoord> big = chooseBigComponent(todo, g);
            Set<HexCoord> bestOther = null;
            int bestGeo = Integer.MAX_VALUE;
            for (Set<HexCoord> c : todo) {
                if (c == big) continue;
                if (!g.isAnchorComponent(c)) continue;
                int d = HexDistance.setToSet(big, c);
                if (d < bestGeo) {
                    bestGeo = d;
                    bestOther = c;
                } else if (d == bestGeo && rng.nextBoolean()) {
                    bestOther = c;
                }
            }
            if (bestOther == null) {
                return SolveStrategy.Result.fail(SolveFailure.Code.NO_TARGET_COMPONENT, totalExpansions);
            }
            List<HexCoord> path;
            List<String> aspects;
            if (engine == Engine.V2) {
                PathEngineV2.PathResultV2 v2 = PathEngineV2.findPath(ctx, big, bestOther, placements, rng, deadlineNs, pro, limits);
                if (!v2.found()) {
                    // V2 found no path; fall back to V1.
                    ProPathSearch.PathResult v1 = ProPathSearch.findAStarPath(ctx, big, bestOther, placements, rng, deadlineNs, pro, limits);
                    totalExpansions += v1.expansions();
                    if (!v1.found()) return SolveStrategy.Result.fail(v1.failure(), totalExpansions);
                    path = new ArrayList<>(v1.path().size());
                    aspects = new ArrayList<>(v1.path().size());
                    for (ProPathSearch.Placement p : v1.path()) {
                        path.add(p.hex());
                        aspects.add(p.aspect());
                    }
                } else {
                    path = new ArrayList<>(v2.path().size());
                    aspects = new ArrayList<>(v2.path().size());
                    for (PathEngineV2.PathPlacement p : v2.path()) {
                        path.add(p.hex());
                        aspects.add(p.aspect());
                    }
                }
            } else {
                ProPathSearch.PathResult v1 = ProPathSearch.findAStarPath(ctx, big, bestOther, placements, rng, deadlineNs, pro, limits);
                totalExpansions += v1.expansions();
                if (!v1.found()) return SolveStrategy.Result.fail(v1.failure(), totalExpansions);
                path = new ArrayList<>(v1.path().size());
                aspects = new ArrayList<>(v1.path().size());
                for (ProPathSearch.Placement p : v1.path()) {
                    path.add(p.hex());
                    aspects.add(p.aspect());
                }
            }
            // put replaces the aspect of any cell that an earlier path already placed.
            for (int i = 0; i < path.size(); i++) placements.put(path.get(i), aspects.get(i));
            big.addAll(bestOther);
            for (HexCoord h : path) big.add(h);
            todo.remove(bestOther);
        }
        return SolveStrategy.Result.ok(placements, totalExpansions);
    }

    /**
     * Only sets that the geometry reports as anchor components are counted.
     */
    static int countAnchorComponents(List<Set<HexCoord>> comps, NoteGeometry g) {
        int n = 0;
        for (Set<HexCoord> c : comps) if (g.isAnchorComponent(c)) n++;
        return n;
    }

    /**
     * Returns the largest anchor component, and on equal size the one with more boundary edges; on
     * a full tie the first in list order stays. It returns null when there is none.
     */
    static Set<HexCoord> chooseBigComponent(List<Set<HexCoord>> todo, NoteGeometry g) {
        Set<HexCoord> best = null;
        int bestBoundary = -1;
        for (Set<HexCoord> c : todo) {
            if (!g.isAnchorComponent(c)) continue;
            int size = c.size();
            int boundary = boundaryCount(c);
            if (best == null
                    || size > best.size()
                    || (size == best.size() && boundary > bestBoundary)) {
                best = c;
                bestBoundary = boundary;
            }
        }
        return best;
    }

    /**
     * Counts neighbour edges that leave the set, so a single hex gives 6 and two adjacent hexes
     * give 10.
     */
    private static int boundaryCount(Set<HexCoord> c) {
        int n = 0;
        for (HexCoord h : c) for (int d = 0; d < 6; d++) if (!c.contains(h.neighbor(d))) n++;
        return n;
    }
}
