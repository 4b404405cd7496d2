/*
 * Finds a low-cost set of blank-hex placements that joins every anchor into one connected tree,
 * using a best-first search over states made of a hex, an aspect and a bitmask of the anchors
 * already joined. Each anchor starts as its own zero-cost state. Popped states either merge with a
 * disjoint-mask state at the same hex and aspect, or step onto a neighbouring hex. Cost, two
 * parent links and the last placement's cost are kept per packed key in four parallel maps. The
 * cheapest full-mask state is then walked back through both parents to collect placements. Large
 * or exploding inputs go to MaxStrategy instead.
 */
package com.github.dalvitor.solver.v2;

import com.github.dalvitor.solver.AspectCosts;
import com.github.dalvitor.solver.HexDistance;
import com.github.dalvitor.solver.MaxStrategy;
import com.github.dalvitor.solver.NoteGeometry;
import com.github.dalvitor.solver.SolveBudget;
import com.github.dalvitor.solver.SolveFailure;
import com.github.dalvitor.solver.SolveStrategy;
import com.github.dalvitor.solver.SolverContext;
import com.github.dalvitor.solver.domain.HexCoord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Steiner-tree search over anchors.
 *
 * <ul>
 *   <li>State: {@code (hex, aspect, mask)} packed into a single {@code long}.</li>
 *   <li>Branch-and-bound pruning with a lower bound built from sorted pairwise anchor distances.</li>
 *   <li>Fall back to {@link MaxStrategy} when A &gt; 20 or state count explodes.</li>
 * </ul>
 */
public final class SteinerEngineV2 {

    /**
     * Width of the anchor bitmask in a packed key; it caps the anchor count at 20.
     */
    private static final long STATE_MASK_LIMIT = 1L << 20;
    /**
     * Ceiling on recorded states; once passed, the search gives up and hands the whole note to
     * MaxStrategy.
     */
    private static final long MAX_DP_STATES = 8_000_000L;
    private static final long MAX_ANCHORS = 20L;

    private SteinerEngineV2() {}

    /**
     * Result carrier; both fail factories return an empty placement map.
     */
    public record SteinerResult(boolean success, Map<HexCoord, String> placements, SolveFailure failure) {
        public static SteinerResult ok(Map<HexCoord, String> p) { return new SteinerResult(true, p, SolveFailure.none()); }
        public static SteinerResult fail(SolveFailure.Code c) { return new SteinerResult(false, Map.of(), SolveFailure.of(c)); }
        public static SteinerResult fail(SolveFailure f) { return new SteinerResult(false, Map.of(), f); }
    }

    /**
     * Costs live in long-valued maps as raw IEEE bits, and decodeCost reverses this exactly.
     */
    private static long encodeCost(double g) { return Double.doubleToRawLongBits(g); }
    private static double decodeCost(long bits) { return Double.longBitsToDouble(bits); }

    /** Packed state key: hex index in the high bits, 20-bit aspect, 20-bit mask. */
    private static long stateKey(int hexIdx, int aspectId, int mask) {
        // Layout is hex index from bit 40 up, aspect id in bits 20 to 39, mask in bits 0 to 19, so
        // aspect ids and masks must fit in 20 bits to stay separate.
        return ((long) hexIdx << 40) | ((long) aspectId << 20) | (mask & STATE_MASK_LIMIT - 1);
    }
    private static int hiHex(long key)     { return (int) (key >>> 40); }
    private static int midAspect(long key) { return (int) ((key >>> 20) & ((1L << 20) - 1)); }
    private static int loMask(long key)    { return (int) (key & ((1L << 20) - 1)); }

    public static SteinerResult solve(SolverContext ctx, long deadlineNs) {
        if (ctx == null) return SteinerResult.fail(SolveFailure.Code.INVALID_CONTEXT);
        if (!ctx.valid()) return SteinerResult.fail(ctx.failure());
        NoteGeometry g = ctx.geometry();
        AspectCosts costs = ctx.costs();
        int A = g.anchors().size();
        if (A < 2) return SteinerResult.fail(SolveFailure.Code.ANCHORS_INSUFFICIENT);
        double minStepCost = costs.minimumReachableCost();
        // Costs at or above 5E11 are treated as unreachable here and in the blank-step loop, so a
        // minimum step that large means no blank can ever be filled.
        if (!Double.isFinite(minStepCost) || minStepCost >= 5E11) {
            return SteinerResult.fail(SolveFailure.Code.NO_PATH);
        }
        // More than 20 anchors cannot fit the 20-bit mask.
        if (A > MAX_ANCHORS) return wrap(MaxStrategy.solve(ctx, deadlineNs));

        Map<HexCoord, Integer> hexIdx = new HashMap<>();
        List<HexCoord> hexes = new ArrayList<>(g.grid().keySet());
        for (int i = 0; i < hexes.size(); i++) hexIdx.put(hexes.get(i), i);
        // Mask with one bit per anchor; for A = 3 it is 0b111 = 7.
        int FULL = (1 << A) - 1;

        LongLongLongMap dist = new LongLongLongMap(8192);
        LongLongLongMap parent = new LongLongLongMap(8192);
        LongLongLongMap parent2 = new LongLongLongMap(8192);
        LongLongLongMap stepCost = new LongLongLongMap(8192);
        PriorityQueue<EntryV2> pq = new PriorityQueue<>();
        long serial = 0;

        // Symmetric matrix of hex distances between anchors; only i < j is computed and then
        // mirrored.
        int[][] anchorDist = new int[A][A];
        for (int i = 0; i < A; i++) for (int j = 0; j < A; j++) {
            if (i == j) anchorDist[i][j] = 0;
            else if (i < j) {
                anchorDist[i][j] = HexDistance.between(g.anchors().get(i), g.anchors().get(j));
                anchorDist[j][i] = anchorDist[i][j];
            }
        }

        double[] lbTable = precomputeLbs(A, anchorDist);

        // Seeds one state per anchor at its fixed aspect with only its own bit set, cost 0, and
        // itself as parent, which collectPlacements treats as a tree root.
        for (int i = 0; i < A; i++) {
            HexCoord h = g.anchors().get(i);
            Integer aid = costs.idOf(g.fixedAspect().get(h));
            if (aid == null || aid < 0) return SteinerResult.fail(SolveFailure.of(SolveFailure.Code.ANCHOR_ASPECT_UNKNOWN, h.toString()));
            int hi = hexIdx.get(h);
            int m = 1 << i;
            long sk = stateKey(hi, aid, m);
            // A parent2 of -1 means the state was not made by a merge.
            dist.put(sk, encodeCost(0.0)); parent.put(sk, sk); parent2.put(sk, -1L); stepCost.put(sk, encodeCost(0.0));
            pq.add(new EntryV2(sk, 0.0, h, serial++));
        }

        // bestBits stays -1 until some state covering every anchor is found.
        long bestBits = -1; double best = Double.POSITIVE_INFINITY;
        SolveBudget budget = new SolveBudget(deadlineNs, 0);
        // Runs until the queue empties, the budget says stop, or the deadline passes; whatever
        // best was found by then is used.
        while (!pq.isEmpty() && budget.shouldContinue() && System.nanoTime() <= deadlineNs) {
            if (dist.size() > MAX_DP_STATES) {
                return wrap(MaxStrategy.solve(ctx, deadlineNs));
            }
            EntryV2 e = pq.poll();
            long ek = e.key;
            int mask = loMask(ek), ai = midAspect(ek), hi = hiHex(ek);
            // -1 is the absent marker; a finite non-negative cost never encodes to those bits.
            long known = dist.getOrDefault(ek, -1L);
            if (known == -1) continue;
            double cd = decodeCost(known);
            // Skips entries made stale by a cheaper later insert, and states already dearer than
            // the best full tree.
            if (e.g > cd + 1e-9 || cd > best + 1e-9) continue;
            // Full-mask states are complete trees and are only recorded, never expanded.
            if (mask == FULL) {
                if (cd < best) { best = cd; bestBits = ek; }
                continue;
            }
            // Merge step: pairs this state with each other state at the same hex and aspect whose
            // mask shares no anchor, giving the union of both subtrees.
            for (int otherMask = 1; otherMask < FULL; otherMask++) {
                if ((mask & otherMask) != 0) continue;
                long sk2 = stateKey(hi, ai, otherMask);
                double d2 = decodeCost(dist.getOrDefault(sk2, -1L));
                if (d2 < 0) continue;
                int nm = mask | otherMask;
                long nsk = stateKey(hi, ai, nm);
                double nd = cd + d2 - decodeCost(stepCost.getOrDefault(ek, encodeCost(0.0)));
                int remaining = A - Integer.bitCount(nm);
                if (remaining > 0) {
                    // The bound adds the sorted-distance table, indexed by the count of remaining
                    // anchors, to minStepCost. The move is pruned if the total cannot beat the
                    // best tree so far.
                    double lb = lbTable[remaining] + minStepCost;
                    if (nd + lb > best + 1e-9) continue;
                }
                if (nd + 1e-9 < decodeCost(dist.getOrDefault(nsk, encodeCost(Double.POSITIVE_INFINITY)))) {
                    dist.put(nsk, encodeCost(nd)); parent.put(nsk, ek); parent2.put(nsk, sk2);
                    // The merged state keeps the shared placement's cost, so a later merge at this
                    // hex subtracts it once more; it places the same aspect as its two children.
                    stepCost.put(nsk, stepCost.getOrDefault(ek, encodeCost(0.0)));
                    // The merged entry keeps the popped entry's head hex for tie-breaking.
                    pq.add(new EntryV2(nsk, nd, e.head, serial++));
                    if (nm == FULL && nd < best) { best = nd; bestBits = nsk; }
                }
            }
            // Move step: extends the tree from this hex to each of its six neighbours that lies on
            // the grid.
            HexCoord u = hexes.get(hi);
            for (int dir = 0; dir < 6; dir++) {
                HexCoord v = u.neighbor(dir);
                Integer vi = hexIdx.get(v);
                if (vi == null) continue;
                String fixed = g.fixedAspect().get(v);
                // A fixed neighbour costs nothing but is only entered when its tag is related to
                // the current aspect's tag. If it is an anchor, its bit joins the mask, which is
                // how anchors get connected.
                if (fixed != null) {
                    Integer fv = costs.idOf(fixed);
                    if (fv == null || fv < 0) continue;
                    if (!costs.catalog().areRelatedByTag(costs.aspect(ai).tag(), costs.aspect(fv).tag())) continue;
                    int nm = mask;
                    for (int a = 0; a < A; a++) if (g.anchors().get(a).equals(v)) nm |= (1 << a);
                    long nsk = stateKey(vi, fv, nm);
                    double nd = cd;
                    if (nd + 1e-9 < decodeCost(dist.getOrDefault(nsk, encodeCost(Double.POSITIVE_INFINITY)))) {
                        dist.put(nsk, encodeCost(nd)); parent.put(nsk, ek); parent2.put(nsk, -1L);
                        // Zero step cost keeps fixed hexes out of the collected placements.
                        stepCost.put(nsk, encodeCost(0.0));
                        pq.add(new EntryV2(nsk, nd, v, serial++));
                        if (nm == FULL && nd < best) { best = nd; bestBits = nsk; }
                    }
                } else if (g.blanks().contains(v)) {
                    for (int fv : g.compat[ai]) {
                        double step = costs.unitCost(fv);
                        if (step >= 5E11) continue;
                        if (!g.isSafeFromNegative(v, costs.aspect(fv).tag())) continue;
                        long nsk = stateKey(vi, fv, mask);
                        double nd = cd + step;
                        if (nd + 1e-9 < decodeCost(dist.getOrDefault(nsk, encodeCost(Double.POSITIVE_INFINITY)))) {
                            dist.put(nsk, encodeCost(nd)); parent.put(nsk, ek); parent2.put(nsk, -1L);
                            // The step cost is stored so collectPlacements knows this state placed
                            // something, and so a merge can subtract it.
                            stepCost.put(nsk, encodeCost(step));
                            pq.add(new EntryV2(nsk, nd, v, serial++));
                        }
                    }
                }
            }
        }
        // With no full tree found before the loop stopped, the note is handed to MaxStrategy.
        if (bestBits == -1L) return wrap(MaxStrategy.solve(ctx, deadlineNs));
        Map<HexCoord, String> placements = new LinkedHashMap<>();
        collectPlacements(bestBits, parent, parent2, stepCost, placements, g, costs, hexes, new HashSet<>());
        // Fixed hexes are never returned as placements.
        placements.keySet().removeIf(h -> g.fixedAspect().containsKey(h));
        return SteinerResult.ok(placements);
    }

    /**
     * Post-order walk over the parent and parent2 links from the chosen state. A self-parent marks
     * a root, and seen stops any key from being visited twice. Only states with a positive step
     * cost add a placement, and a later visit to the same hex overwrites an earlier one.
     */
    private static void collectPlacements(long key, LongLongLongMap parent, LongLongLongMap parent2, LongLongLongMap stepCost,
                                          Map<HexCoord, String> placements, NoteGeometry g, AspectCosts costs,
                                          List<HexCoord> hexes, Set<Long> seen) {
        if (!seen.add(key)) return;
        long prev = parent.getOrDefault(key, key);
        if (prev == key) return;
        collectPlacements(prev, parent, parent2, stepCost, placements, g, costs, hexes, seen);
        long second = parent2.getOrDefault(key, -1L);
        if (second >= 0) collectPlacements(second, parent, parent2, stepCost, placements, g, costs, hexes, seen);
        double step = decodeCost(stepCost.getOrDefault(key, encodeCost(0.0)));
        if (step > 1e-9) {
            int hi = hiHex(key), ai = midAspect(key);
            HexCoord h = hexes.get(hi);
            if (!g.fixedAspect().containsKey(h)) placements.put(h, costs.aspect(ai).tag());
        }
    }

    /**
     * lb[n] is the sum of the n - 1 smallest pairwise anchor distances. For distances 2, 4 and 5
     * this gives lb[2] = 2 and lb[3] = 2 + 4 = 6. Entries 0 and 1 stay 0.
     */
    private static double[] precomputeLbs(int A, int[][] dist) {
        double[] lb = new double[A + 1];
        if (A < 2) return lb;
        int[] all = new int[A * (A - 1) / 2];
        int k = 0;
        for (int i = 0; i < A; i++) for (int j = i + 1; j < A; j++) all[k++] = dist[i][j];
        Arrays.sort(all);
        lb[0] = 0.0; lb[1] = 0.0;
        double acc = 0;
        for (int n = 2; n <= A; n++) { acc += all[n - 2]; lb[n] = acc; }
        return lb;
    }

    /**
     * Converts a MaxStrategy result; a null result becomes NO_FEASIBLE_PLAN.
     */
    private static SteinerResult wrap(SolveStrategy.Result r) {
        if (r != null && r.success()) return SteinerResult.ok(r.placements());
        return SteinerResult.fail(r == null ? SolveFailure.Code.NO_FEASIBLE_PLAN : r.failure().code());
    }

    private static final class EntryV2 implements Comparable<EntryV2> {
        final long key; final double g; final HexCoord head; final long serial;
        EntryV2(long key, double g, HexCoord head, long serial) { this.key = key; this.g = g; this.head = head; this.serial = serial; }
        /**
         * Orders entries by cost, then by the head hex's centerDistance, then by insertion serial,
         * so equal entries leave in insertion order.
         */
        @Override public int compareTo(EntryV2 o) {
            int c = Double.compare(g, o.g);
            if (c != 0) return c;
            c = Integer.compare(head.centerDistance(), o.head.centerDistance());
            if (c != 0) return c;
            return Long.compare(serial, o.serial);
        }
    }
}
