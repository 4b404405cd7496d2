/*
 * A* search that links a source set of hexes to a target set, where each search state is a hex
 * paired with an aspect id and the path cost is the sum of unit costs of the aspects placed on
 * blank cells. findAStarPath seeds the queue from source cells that carry a known aspect, then
 * expands neighbours: occupied cells are entered at no cost when their aspect is related to the
 * current one, while blank cells get aspects from candidateAspects, filtered by negative-aspect
 * safety and a cost ceiling. The lowest g per state is kept in a map, and parent-linked PathState
 * chains are turned into an ordered placement list by reconstructPath. The caller's placement map
 * is only read, and one Random drives direction order, candidate sampling and, in pro mode, small
 * priority jitter.
 */
package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.HexCoord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;

/**
 * A* pathfinder between two components, using aspect-travel cost.
 * g = total aspect units consumed along the path; h = geometric distance ×
 * the cheapest aspect cost; placed aspects must be safe from negative aspects.
 */
public final class ProPathSearch {
    private ProPathSearch() {}

    /** One blank cell on a path and the aspect placed on it. */
    public record Placement(HexCoord hex, String aspect) {}

    /**
     * Successful or failed search from one source component to one target,
     * with the number of expansions performed.
     */
    public record PathResult(boolean found, List<Placement> path, SolveFailure failure,
                             int expansions) {
        public PathResult(boolean found, List<Placement> path, SolveFailure failure) {
            this(found, path, failure, 0);
        }
        static PathResult ok(List<Placement> p, int expansions) {
            return new PathResult(true, p, SolveFailure.none(), expansions);
        }
        static PathResult ok(List<Placement> p) {
            return new PathResult(true, p, SolveFailure.none(), 0);
        }
        /**
         * Failure results always carry an empty path; the expansion count is zero unless it is
         * passed in.
         */
        static PathResult fail(SolveFailure.Code c) {
            return new PathResult(false, List.of(), SolveFailure.of(c), 0);
        }
        static PathResult fail(SolveFailure.Code c, int expansions) {
            return new PathResult(false, List.of(), SolveFailure.of(c), expansions);
        }
    }

    /**
     * Finds a minimum aspect-cost link from any cell in {@code from} to
     * {@code target}.
     *
     * @param placements existing partial assignment; its cells count as occupied
     * @param pro        true to cap candidate width and add random tie-breaking
     * @param limits     configured expansion and candidate ceilings
     * @return ordered placements on success or the reason the component
     * boundary could not be crossed
     */
    public static PathResult findAStarPath(SolverContext ctx, Set<HexCoord> from, Set<HexCoord> target,
                                           Map<HexCoord, String> placements, Random rng,
                                           long deadlineNs, boolean pro, SearchLimits limits) {
        NoteGeometry g = ctx.geometry();
        AspectCosts costs = ctx.costs();
        // The cheapest reachable unit cost is the per-step factor of the heuristic.
        double minStepCost = costs.minimumReachableCost();
        // An infinite or huge floor means every aspect is banned by cost controls.
        if (!Double.isFinite(minStepCost) || minStepCost >= 5e11) return PathResult.fail(SolveFailure.Code.NO_PATH);

        // Priority queue ordered by f = g + h.
        PriorityQueue<PathEntry> pq = new PriorityQueue<>();
        // Lowest known g for each (hex, aspect) state.
        Map<PathKey, Double> best = new HashMap<>();
        // Each new state gets the next serial, which is the last tie-breaker in PathEntry
        // ordering, so otherwise equal entries leave the queue in creation order.
        long serial = 0;
        for (HexCoord start : from) {
            String na = aspectAt(g, placements, start);
            int aid = costs.idOf(na);
            // Source cells whose aspect has a negative id are skipped; if none remain, the queue
            // starts empty and the search ends with NO_PATH.
            if (aid < 0) continue;
            // For example, a start at distance 3 from the target with a minimum step cost of 2.0
            // gets h = 6.0.
            double h = HexDistance.pointToSet(start, target) * minStepCost;
            PathState ps = new PathState(start, aid, 0, serial++, null);
            pq.add(new PathEntry(start, aid, 0, h, ps.serial, ps));
            best.put(new PathKey(start, aid), 0.0);
        }
        int expansions = 0;
        SolveBudget budget = new SolveBudget(deadlineNs,
                limits == null ? SearchLimits.DEFAULT_MAX_EXPANSIONS : limits.effectiveMaxExpansions());
        while (!pq.isEmpty()) {
            // The budget is checked before every poll, so a stop reports the expansions done so
            // far.
            if (!budget.shouldContinue()) return PathResult.fail(budget.stopReason(), expansions);
            expansions++;
            PathEntry cur = pq.poll();
            Double known = best.get(new PathKey(cur.hex, cur.aspect));
            // The 1e-9 tolerance absorbs floating-point noise when an entry's g is compared with
            // the best g recorded for its state.
            if (known == null || cur.g > known + 1e-9) continue;            // stale heap entry
            // The goal test runs when an entry is polled, not when it is pushed, so a target state
            // is returned only after every entry with a lower f has been handled.
            if (target.contains(cur.hex)) return PathResult.ok(reconstructPath(cur.state, g, costs), expansions);
            int[] dirs = {0,1,2,3,4,5};
            // The six directions are shuffled on every expansion, so the seed decides which of
            // several equal-cost neighbours is pushed first.
            shuffle(dirs, rng);
            for (int dir : dirs) {
                HexCoord n = cur.hex.neighbor(dir);
                String fixed = g.fixedAspect().get(n);
                // Fixed aspects take precedence over placed ones, the same order that aspectAt
                // uses.
                if (fixed == null) fixed = placements.get(n);
                // Occupied cells are never reassigned; they can only be crossed when their aspect
                // is related to the current one, and that step adds nothing to g.
                if (fixed != null) {                                       // occupied cell: no cost
                    int nid = costs.idOf(fixed);
                    if (nid >= 0 && costs.catalog().areRelatedByTag(costs.aspect(cur.aspect).tag(), costs.aspect(nid).tag())) {
                        PathKey key = new PathKey(n, nid);
                        double ng = cur.g;
                        if (ng + 1e-9 < best.getOrDefault(key, AspectCosts.INF)) {
                            best.put(key, ng);
                            PathState ns = new PathState(n, nid, ng, serial++, cur.state);
                            double nf = ng + HexDistance.pointToSet(n, target) * minStepCost;
                            pq.add(new PathEntry(n, nid, ng, nf, ns.serial, ns));
                        }
                    }
                    continue;
                }
                // Cells that are neither occupied nor blank cannot be entered.
                if (!g.blanks().contains(n)) continue;
                // Pro mode limits candidates to bound search breadth.
                int[] candidates = candidateAspects(g, costs, cur.aspect, target, n, rng, pro,
                        limits == null ? SearchLimits.DEFAULT_CANDIDATE_LIMIT : limits.effectiveCandidateLimit());
                for (int nid : candidates) {
                    // The aspect placed on a blank must differ from the aspect of the cell the
                    // step comes from.
                    if (nid == cur.aspect) continue;
                    if (!g.isSafeFromNegative(n, costs.aspect(nid).tag())) continue;
                    double stepCost = costs.unitCost(nid);
                    // Unit costs of 5e11 or more count as banned, the same threshold used for the
                    // cost floor.
                    if (stepCost >= 5e11) continue;
                    double ng = cur.g + stepCost;
                    PathKey key = new PathKey(n, nid);
                    // A candidate is dropped unless it strictly improves the state's best g, and
                    // also when the hex already appears among the last 48 states of the current
                    // path.
                    if (ng + 1e-9 >= best.getOrDefault(key, AspectCosts.INF) || containsRecentHex(cur.state, n, 48)) continue;
                    best.put(key, ng);
                    PathState ns = new PathState(n, nid, ng, serial++, cur.state);
                    int hd = HexDistance.pointToSet(n, target);
                    double nf = ng + hd * minStepCost;
                    // Jitter below 1e-7 only reorders entries whose f values are nearly equal.
                    if (pro) nf += rng.nextDouble() * 1e-7;
                    pq.add(new PathEntry(n, nid, ng, nf, ns.serial, ns));
                }
            }
        }
        return PathResult.fail(SolveFailure.Code.NO_PATH, expansions);
    }

    private static int[] candidateAspects(NoteGeometry g, AspectCosts costs, int current, Set<HexCoord> target,
                                          HexCoord position, Random rng, boolean pro, int candidateLimit) {
        // This compatibility row lists the aspect ids that may follow the current aspect.
        int[] all = g.compat[current];
        int limit = pro ? candidateLimit : all.length;
        // Outside pro mode, the limit equals the row length, so the whole row is returned.
        if (limit <= 0 || all.length <= limit) return all;
        Set<Integer> selected = new LinkedHashSet<>();
        int cheap = Math.min(5, all.length);
        // The first five row entries are always kept, even when the limit is smaller than five.
        for (int i = 0; i < cheap; i++) selected.add(all[i]);
        for (int d = 0; d < 6 && selected.size() < limit; d++) {
            HexCoord nb = position.neighbor(d);
            // Only neighbours in the target that have a fixed aspect steer the choice; row entries
            // equal or related to that aspect are added until the limit is reached.
            if (!target.contains(nb)) continue;
            String targetAspect = g.fixedAspect().get(nb);
            int tid = costs.idOf(targetAspect);
            if (tid < 0) continue;
            for (int x : all) {
                if (x == tid || costs.catalog().areRelatedByTag(
                        costs.aspect(x).tag(), costs.aspect(tid).tag())) {
                    selected.add(x);
                    if (selected.size() >= limit) break;
                }
            }
        }
        int attempts = Math.min(12, all.length);
        // Up to 12 random draws fill the remaining slots; draws that repeat an entry are absorbed
        // by the set, so the result can stay below the limit.
        while (selected.size() < limit && attempts-- > 0) {
            selected.add(all[rng.nextInt(all.length)]);
        }
        return selected.stream().mapToInt(Integer::intValue).toArray();
    }

    private static String aspectAt(NoteGeometry g, Map<HexCoord, String> placements, HexCoord h) {
        String x = g.fixedAspect().get(h);
        return x != null ? x : placements.get(h);
    }

    /**
     * Whether {@code hex} appears among the last {@code maxDepth} states of the
     * path; prevents small oscillations such as A-B-A.
     */
    private static boolean containsRecentHex(PathState s, HexCoord hex, int maxDepth) {
        // The starting state counts as the first of the maxDepth states examined.
        int n = 0;
        while (s != null && n++ < maxDepth) {
            if (s.hex.equals(hex)) return true;
            s = s.parent;
        }
        return false;
    }

    private static final class PathEntry implements Comparable<PathEntry> {
        final HexCoord hex; final int aspect; final double g, f; final long serial; final PathState state;
        PathEntry(HexCoord h, int a, double g, double f, long s, PathState ps) {
            hex=h; aspect=a; this.g=g; this.f=f; serial=s; state=ps;
        }
        @Override public int compareTo(PathEntry o) {
            int c = Double.compare(f, o.f);
            if (c != 0) return c;
            // When f is tied, the hex with the smaller centre distance comes first, then the lower
            // g.
            c = Integer.compare(hex.centerDistance(), o.hex.centerDistance());
            if (c != 0) return c;
            c = Double.compare(g, o.g);
            return c != 0 ? c : Long.compare(serial, o.serial);
        }
    }

    /**
     * The same hex reached with different aspects gives distinct states, each with its own best g.
     */
    private record PathKey(HexCoord hex, int aspect) {}

    /** Immutable parent-linked search state reconstructed into placements. */
    public static final class PathState {
        public final HexCoord hex; public final int aspect; public final double g;
        public final long serial; public final PathState parent;
        public PathState(HexCoord hex, int aspect, double g, long serial, PathState parent) {
            this.hex = hex; this.aspect = aspect; this.g = g; this.serial = serial; this.parent = parent;
        }
    }

    private static List<Placement> reconstructPath(PathState end, NoteGeometry g, AspectCosts costs) {
        List<Placement> rev = new ArrayList<>();
        for (PathState s = end; s != null; s = s.parent) {
            // The root state and cells with a fixed aspect are left out, but placed cells that
            // were crossed are repeated with their existing aspect.
            if (s.parent != null && g.fixedAspect().get(s.hex) == null) {
                rev.add(new Placement(s.hex, costs.aspect(s.aspect).tag()));
            }
        }
        Collections.reverse(rev);
        // One placement per hex: first position, last assigned aspect.
        Map<HexCoord, Placement> unique = new LinkedHashMap<>();
        // A hex visited twice keeps the position of its first visit and the aspect of its last.
        for (Placement p : rev) unique.put(p.hex(), p);
        return new ArrayList<>(unique.values());
    }

    private static void shuffle(int[] a, Random rng) {
        // This is a Fisher–Yates shuffle: each position from the end swaps with a random index at
        // or below it.
        for (int i = a.length - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            int t = a[i]; a[i] = a[j]; a[j] = t;
        }
    }
}
