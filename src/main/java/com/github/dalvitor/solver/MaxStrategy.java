package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.HexCoord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Max mode: Dijkstra-style exact search.
 *
 * <p>When anchor count {@code N <= 20} and the theoretical state space
 * {@code |hex| * 2^N * |aspect|} stays at or under 80,000,000 states, this solver
 * performs a strict best-first search over {@code (currentHex, visitedMask, currentAspect)}.
 * Each transition either places a compatible aspect on a blank neighbour, steps onto a related
 * fixed neighbour, or merges two states that share the same hex and aspect.</p>
 */
public final class MaxStrategy {
    /** Anchor count at which the solver refuses outright. */
    public static final int ANCHOR_HARD_LIMIT = 30;
    /**
     * Once the distance map holds more than this many states, the search fails with
     * MAX_STATE_EXPLOSION.
     */
    public static final long STATE_SOFT_LIMIT = 20_000_000L;
    /**
     * Must stay a power of two, because the prune test masks with PRUNE_INTERVAL - 1. Pruning runs
     * whenever budget.expansions() is a multiple of 32,768.
     */
    public static final long PRUNE_INTERVAL = 1L << 15;
    private MaxStrategy() {
    }

    public static SolveStrategy.Result solve(SolverContext ctx, long deadlineNs) {
        if (!ctx.valid()) {
            return SolveStrategy.Result.fail(ctx.failure());
        }
        NoteGeometry g = ctx.geometry();
        AspectCosts costs = ctx.costs();

        int n = g.anchors().size();
        if (n >= ANCHOR_HARD_LIMIT) {
            return SolveStrategy.Result.fail(SolveFailure.Code.MAX_TOO_MANY_ANCHORS);
        }
        // Capping the shift at 20 keeps the product bounded; n above 20 is rejected on its own.
        // Example: 37 hexes, 10 anchors and 6 aspects give 37 * 1024 * 6 = 227,328 states.
        long theoretical = (long) g.grid().size() * (1L << Math.min(n, 20))
                * Math.max(1, costs.aspects().size());
        if (n > 20 || theoretical > 80_000_000L) {
            return SolveStrategy.Result.fail(SolveFailure.Code.MAX_STATE_SPACE_TOO_LARGE);
        }

        // ---- Index gridable hexes and fixed hexes (include anchors) ----
        Map<HexCoord, Integer> hexIdx = new HashMap<>();
        List<HexCoord> hexes = new ArrayList<>(g.grid().keySet());
        for (int i = 0; i < hexes.size(); i++) hexIdx.put(hexes.get(i), i);

        // Bit i is set for every anchor i. Example: 3 anchors give 0b111 = 7. Since n is below 30,
        // the shift fits in an int.
        int FULL = (1 << n) - 1;

        Map<MKey, Double> dist = new HashMap<>();
        Map<MKey, MParent> parent = new HashMap<>();
        PriorityQueue<MEntry> pq = new PriorityQueue<>();
        // (hex, aspect) -> masks reached at that hex with that aspect.
        Map<Long, Set<Integer>> masksByHexAspect = new HashMap<>();

        // One initial state per anchor, at zero cost.
        for (int i = 0; i < n; i++) {
            HexCoord h = g.anchors().get(i);
            Integer ai = costs.idOf(g.fixedAspect().get(h));
            if (ai < 0) return SolveStrategy.Result.fail(SolveFailure.of(SolveFailure.Code.ANCHOR_ASPECT_UNKNOWN, h.toString()));
            int hi = hexIdx.get(h);
            // A start state covers only this anchor's bit.
            MKey k = new MKey(hi, 1 << i, ai);
            dist.put(k, 0.0);
            pq.add(new MEntry(k, 0.0, h));
            registerMask(masksByHexAspect, hi, ai, 1 << i);
        }

        MKey best = null;

        SolveBudget budget = new SolveBudget(deadlineNs, 0);
        int realExpansions = 0;
        while (!pq.isEmpty()) {
            if (!budget.shouldContinue()) {
                return SolveStrategy.Result.fail(budget.stopReason(), realExpansions);
            }
            MEntry e = pq.poll();
            realExpansions++;
            Double cd = dist.get(e.key);
            // Skips stale heap entries. These are states later reached more cheaply, or states
            // whose dist entry was removed by pruning. The 1e-9 tolerance absorbs floating-point
            // rounding.
            if (cd == null || e.cost > cd + 1e-9) continue;

            // The first full-mask state polled is accepted as the answer.
            if (e.key.mask == FULL) { best = e.key; break; }

            if (dist.size() > STATE_SOFT_LIMIT) {
                return SolveStrategy.Result.fail(SolveFailure.Code.MAX_STATE_EXPLOSION, realExpansions);
            }

            int hi = e.key.hex; int ai = e.key.aspect; int mask = e.key.mask;

            // Merge with every disjoint mask already reached at the same hex and aspect.
            long groupKey = pairKey(hi, ai);
            Set<Integer> masks = masksByHexAspect.get(groupKey);
            if (masks != null) {
                // Only a placement on a blank hex was paid by both; a fixed hex cost neither anything.
                double share = g.fixedAspect().containsKey(hexes.get(hi)) ? 0.0 : costs.unitCost(ai);
                // Iterates a snapshot because registerMask may add to this same set during the
                // loop.
                for (Integer m2 : new ArrayList<>(masks)) {
                    if ((mask & m2) != 0) continue;
                    MKey k2 = new MKey(hi, m2, ai);
                    Double d2 = dist.get(k2);
                    if (d2 == null) continue;
                    // Both sub-trees end on the same hex with the same aspect,
                    // so the merged cost counts that hex only once.
                    int nm = mask | m2;
                    double nd = e.cost + d2 - share;
                    MKey nk = new MKey(hi, nm, ai);
                    // INF stands for an unreached state.
                    if (nd + 1e-9 < dist.getOrDefault(nk, AspectCosts.INF)) {
                        dist.put(nk, nd);
                        parent.put(nk, new MParent(e.key, k2, true));
                        registerMask(masksByHexAspect, hi, ai, nm);
                        pq.add(new MEntry(nk, nd, e.head));
                    }
                }
            }

            // Transition: step onto one of the six neighbours.
            HexCoord u = hexes.get(hi);
            for (int dir = 0; dir < 6; dir++) {
                HexCoord v = u.neighbor(dir);
                Integer vi = hexIdx.get(v);
                if (vi == null) continue;
                String fixed = g.fixedAspect().get(v);
                if (fixed == null) {
                    if (!g.blanks().contains(v)) continue; // skip hexes that are not blank
                    for (int fv : g.compat[ai]) {
                        double step = costs.unitCost(fv);
                        // Unit costs at or above 5e11 mark an aspect as unusable for placement.
                        if (step >= 5e11) continue;
                        if (!g.isSafeFromNegative(v, costs.aspect(fv).tag())) continue;
                        double nd = e.cost + step;
                        MKey nk = new MKey(vi, mask, fv);
                        if (nd + 1e-9 < dist.getOrDefault(nk, AspectCosts.INF)) {
                            dist.put(nk, nd);
                            parent.put(nk, new MParent(e.key, null, false));
                            registerMask(masksByHexAspect, vi, fv, mask);
                            pq.add(new MEntry(nk, nd, v));
                        }
                    }
                } else {
                    // Walk across an existing fixed aspect only if it is related to the current aspect.
                    Integer fv = costs.idOf(fixed);
                    if (fv < 0 || !costs.catalog().areRelatedByTag(costs.aspect(ai).tag(), costs.aspect(fv).tag())) continue;
                    int nm = mask;
                    // Stepping onto an anchor hex adds that anchor's bit to the mask.
                    for (int a = 0; a < n; a++) if (g.anchors().get(a).equals(v)) nm |= (1 << a);
                    MKey nk = new MKey(vi, nm, fv);
                    // Crossing a fixed hex costs nothing, so the cost carries over unchanged.
                    if (e.cost + 1e-9 < dist.getOrDefault(nk, AspectCosts.INF)) {
                        dist.put(nk, e.cost);
                        parent.put(nk, new MParent(e.key, null, false));
                        registerMask(masksByHexAspect, vi, fv, nm);
                        pq.add(new MEntry(nk, e.cost, v));
                    }
                }
            }
            // Periodically drop dominated states.
            if ((budget.expansions() & (PRUNE_INTERVAL - 1)) == 0) pruneDominated(dist, masksByHexAspect);
        }
        // The queue drained without any state covering every anchor.
        if (best == null) return SolveStrategy.Result.fail(SolveFailure.Code.MAX_NOT_CONNECTABLE, realExpansions);

        // ---- Backtrack from the accepted terminal state and collect blank-hex placements ----
        Map<HexCoord, String> placements = new LinkedHashMap<>();
        // The seen set stops a state that is shared by both branches of a merge from being walked
        // twice.
        collectPlacements(best, parent, placements, g, costs, hexes, new HashSet<>());
        placements.keySet().removeIf(g.fixedAspect()::containsKey);
        return SolveStrategy.Result.ok(placements, realExpansions);
    }

    private static long pairKey(int hex, int aspect) {
        // Packs hex into the high 32 bits and aspect into the low 32. Masking the aspect keeps a
        // negative int from sign-extending into the hex bits. Example: hex 3, aspect 5 gives
        // 0x0000000300000005.
        return ((long) hex << 32) ^ (aspect & 0xFFFFFFFFL);
    }

    private static void registerMask(Map<Long, Set<Integer>> map, int hex, int aspect, int mask) {
        long k = pairKey(hex, aspect);
        // LinkedHashSet keeps insertion order, so merging and pruning visit masks in a repeatable
        // order.
        Set<Integer> set = map.computeIfAbsent(k, x -> new LinkedHashSet<>());
        set.add(mask);
    }

    /** Rebuild a state key from a packed (hex, aspect) pair and a mask. */
    private static MKey decodePairMaskKey(long pair, int mask) {
        int hex = (int) (pair >>> 32);
        int aspect = (int) pair;
        return new MKey(hex, mask, aspect);
    }

    /** Drop dominated subsets inside each (hex, aspect) bucket. */
    private static void pruneDominated(Map<MKey, Double> dist, Map<Long, Set<Integer>> masksByHexAspect) {
        // setValue on each entry writes the pruned set back into the map.
        for (Map.Entry<Long, Set<Integer>> e : new ArrayList<>(masksByHexAspect.entrySet())) {
            Set<Integer> masks = e.getValue();
            if (masks.size() < 2) continue;
            long pair = e.getKey();
            Map<Integer, Integer> indexOf = new HashMap<>(masks.size() * 2);
            int idx = 0;
            for (int m : masks) indexOf.put(m, idx++);
            // Indexed by each mask's position in this bucket, not by the mask value.
            boolean[] dead = new boolean[idx];
            for (int a : masks) {
                int ai = indexOf.get(a);
                MKey ka = decodePairMaskKey(pair, a);
                Double da = dist.get(ka);
                if (da == null) continue;
                // Walk every strict subset of `a` and drop it if a is at least as cheap.
                for (int sub = (a - 1) & a; sub > 0; sub = (sub - 1) & a) {
                    Integer si = indexOf.get(sub);
                    if (si == null || dead[si]) continue;
                    MKey ks = decodePairMaskKey(pair, sub);
                    Double ds = dist.get(ks);
                    if (ds == null) continue;
                    // A superset covering more anchors at no greater cost makes the subset state
                    // useless. Its heap entries are then skipped when polled, because its dist
                    // entry is gone.
                    if (da <= ds + 1e-9) {
                        dist.remove(ks);
                        dead[si] = true;
                    }
                }
            }
            Set<Integer> keep = new LinkedHashSet<>();
            for (int m : masks) {
                Integer mi = indexOf.get(m);
                if (mi != null && dead[mi]) continue;
                keep.add(m);
            }
            e.setValue(keep);
        }
    }

    /** Backtrack from {@code end}, recording every placement on a non-fixed hex. */
    private static void collectPlacements(MKey end, Map<MKey, MParent> parent,
                                          Map<HexCoord, String> out, NoteGeometry g,
                                          AspectCosts costs, List<HexCoord> hexes,
                                          Set<MKey> seen) {
        if (!seen.add(end)) return;
        MParent p = parent.get(end);
        if (p == null) return;
        if (p.merge()) {
            // A merge is not a standalone placement; recurse into both branches.
            collectPlacements(p.previous(), parent, out, g, costs, hexes, seen);
            collectPlacements(p.second(), parent, out, g, costs, hexes, seen);
            return;
        }
        HexCoord h = hexes.get(end.hex());
        // If two branches place on the same hex, the tag written last wins.
        if (!g.fixedAspect().containsKey(h)) out.put(h, costs.aspect(end.aspect()).tag());
        collectPlacements(p.previous(), parent, out, g, costs, hexes, seen);
    }

    /** Heap entry: ordered by accumulated cost, then by the head's distance from the center, then mask and aspect. */
    private static final class MEntry implements Comparable<MEntry> {
        final MKey key; final double cost; final HexCoord head;
        MEntry(MKey key, double cost, HexCoord head) { this.key = key; this.cost = cost; this.head = head; }
        @Override public int compareTo(MEntry o) {
            int c = Double.compare(cost, o.cost); if (c != 0) return c;
            // Equal-cost states pop in a fixed order: nearer the centre first, then lower mask,
            // then lower aspect.
            c = Integer.compare(head.centerDistance(), o.head.centerDistance()); if (c != 0) return c;
            c = Integer.compare(key.mask, o.key.mask); if (c != 0) return c;
            return Integer.compare(key.aspect, o.key.aspect);
        }
    }

    /**
     * hex indexes the hexes list, and aspect is an id from AspectCosts. Bit i of mask is set once
     * anchor i is joined.
     */
    record MKey(int hex, int mask, int aspect) { }

    /** Parent pointer: the previous state, plus the second merged state when {@code merge} is set. */
    record MParent(MKey previous, MKey second, boolean merge) { }
}
