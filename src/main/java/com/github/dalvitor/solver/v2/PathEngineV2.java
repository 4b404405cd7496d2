package com.github.dalvitor.solver.v2;

import com.github.dalvitor.solver.AspectCosts;
import com.github.dalvitor.solver.HexDistance;
import com.github.dalvitor.solver.NoteGeometry;
import com.github.dalvitor.solver.ProPathSearch;
import com.github.dalvitor.solver.SearchLimits;
import com.github.dalvitor.solver.SolveBudget;
import com.github.dalvitor.solver.SolveFailure;
import com.github.dalvitor.solver.SolverContext;
import com.github.dalvitor.solver.domain.HexCoord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;

/**
 * {@link PathEngineV2} is a v2 path engine alongside {@link ProPathSearch}
 * that combines:
 *
 * <ul>
 *   <li>Bidirectional A* with terminator-time meeting-state match.
 *   <li>Jump-point-style pruning around forced neighbours.
 *   <li>{@link LongLongLongMap} for g-scores and parents instead of {@code HashMap<Long, Double>}.
 *   <li>A per-solve {@link SolveBudget}.
 * </ul>
 *
 * <p>Correctness rules:
 * <br>(1) Cost index is keyed by the FULL state {@code (hexIdx, aspectId)}, not
 *     aspect-id alone — so two solver branches landing on the same aspect
 *     name but different hexes never share a cost value.
 * <br>(2) The terminator checks every meeting state symmetrically — both
 *     directions read the same gFwd/gBwd maps.
 * <br>(3) Empty path on source-target-overlap is handled without invoking
 *     the heap or any fallback.
 */
public final class PathEngineV2 {

    /**
     * This class holds only static members and is not instantiated.
     */
    private PathEngineV2() {}

    public record PathPlacement(HexCoord hex, String aspect) {}
    public record PathResultV2(boolean found, List<PathPlacement> path, SolveFailure failure) {
        public static PathResultV2 ok(List<PathPlacement> path) {
            return new PathResultV2(true, path, SolveFailure.none());
        }
        public static PathResultV2 fail(SolveFailure.Code code) {
            return new PathResultV2(false, List.of(), SolveFailure.of(code));
        }
        public static PathResultV2 fail(SolveFailure failure) {
            return new PathResultV2(false, List.of(), failure);
        }

        /** Adapt a {@link PathResultV2} to the v1 {@link ProPathSearch.PathResult} shape. */
        private static ProPathSearch.PathResult toV1FromV2(PathResultV2 v2, NoteGeometry g, AspectCosts costs) {
            // A failed v2 result carries its failure across unchanged, with an empty path.
            if (!v2.found) {
                return new ProPathSearch.PathResult(false, List.of(), v2.failure);
            }
            List<ProPathSearch.Placement> out = new ArrayList<>(v2.path.size());
            for (PathPlacement p : v2.path) {
                out.add(new ProPathSearch.Placement(p.hex(), p.aspect()));
            }
            return new ProPathSearch.PathResult(true, out, SolveFailure.none());
        }
    }


    /** Public entry — tries bidirectional, then uni-directional, then the v1 search. */
    public static PathResultV2 findPath(SolverContext ctx, Set<HexCoord> from, Set<HexCoord> target,
                                        Map<HexCoord, String> placements,
                                        Random rng, long deadlineNs,
                                        boolean pro, SearchLimits limits) {
        if (ctx == null) {
            return PathResultV2.fail(SolveFailure.Code.INVALID_CONTEXT);
        }
        if (!ctx.valid()) {
            return PathResultV2.fail(ctx.failure());
        }
        NoteGeometry g = ctx.geometry();
        AspectCosts costs = ctx.costs();
        double minStepCost = costs.minimumReachableCost();
        // 5.0e11 is the cost level treated as unreachable, and each expansion step skips aspects
        // at or above it. If even the cheapest step reaches it, no placement can succeed.
        if (!Double.isFinite(minStepCost) || minStepCost >= 5.0e11) {
            return PathResultV2.fail(SolveFailure.Code.NO_PATH);
        }

        // Edge case: source ∩ target ≠ ∅  →  empty path, short-circuited
        // without calling any fallback search.
        if (from == null || from.isEmpty() || target == null || target.isEmpty()) {
            return PathResultV2.fail(SolveFailure.Code.NO_PATH);
        }
        // This runs only after the emptiness checks, so an empty set yields NO_PATH, never an
        // empty path.
        if (anyInBoth(from, target)) {
            return PathResultV2.ok(List.of());
        }

        // Hex index used in state keys: (hexIdx << 32) | aspectId.
        Map<HexCoord, Integer> hexIdx = new HashMap<>();
        // Index order follows the grid's key-set iteration. hexFromIdx decodes indices by
        // rebuilding a list from the same key set, so both must iterate in the same order.
        List<HexCoord> hexes = new ArrayList<>(g.grid().keySet());
        for (int i = 0; i < hexes.size(); i++) hexIdx.put(hexes.get(i), i);

        TranspositionTable tt = TT.get();
        int generation = tt.nextGeneration();
        // Without limits the budget is 120,000 expansions. The same budget object is drawn down by
        // both the bidirectional and the uni-directional pass.
        SolveBudget budget = new SolveBudget(deadlineNs,
                limits == null ? SearchLimits.DEFAULT_MAX_EXPANSIONS : limits.effectiveMaxExpansions());

        // Try adaptive strategy: bidirectional first, fall back to
        // uni-directional if meeting is never reached. Reserve up to 60% of
        // the available deadline for the bidirectional attempt so the
        // uni-directional fallback always has meaningful time to search.
        long deadlineNsBi;
        {
            long startNs = System.nanoTime();
            // Clamping to at least 1 ns keeps the split positive even when the deadline has
            // already passed.
            long remainingNs = Math.max(1, deadlineNs - startNs);
            // The bidirectional attempt gets 60% of what remains. For example, with 10 ms left it
            // stops 6 ms from now, and the uni-directional pass keeps the full deadlineNs.
            deadlineNsBi = startNs + (remainingNs * 60L / 100L);
        }
        BiDirResult bi = tryBidirectional(g, costs, hexIdx, from, target, placements, rng,
                deadlineNsBi, pro, limits, budget, tt, generation, minStepCost);
        // Order matters: the bidirectional result is taken first, the uni-directional pass runs
        // only on a miss, and v1 runs only when both miss.
        if (bi.found) return PathResultV2.ok(bi.path);
        UniDirResult uni = uniDirectional(g, costs, hexIdx, from, target, placements, rng,
                deadlineNs, pro, limits, budget, tt, generation, minStepCost);
        if (uni.found) return PathResultV2.ok(uni.path);

        // Neither v2 search found a path — fall back to v1's
        // ProPathSearch.findAStarPath and convert its result.
        ProPathSearch.PathResult v1 = ProPathSearch.findAStarPath(
                ctx, from, target, placements, rng, deadlineNs, pro, limits);
        if (v1.found()) {
            List<PathPlacement> converted = new ArrayList<>(v1.path().size());
            for (ProPathSearch.Placement p : v1.path()) {
                converted.add(new PathPlacement(p.hex(), p.aspect()));
            }
            return PathResultV2.ok(converted);
        }
        return PathResultV2.fail(v1.failure());
    }

    private static final int MAX_RECONSTRUCT_STEPS = 100_000;

    // ── internals ──────────────────────────────────────────────────────────

    /** Pack a (hexIdx, aspectId) into a single long key. */
    private static long stateKey(int hexIdx, int aspectId) {
        // The aspect id is masked to 32 bits so a negative id cannot sign-extend into the hex
        // half. For example, hexIdx 3 and aspectId 7 pack to 0x0000000300000007, which is
        // 12884901895.
        return ((long) hexIdx << 32) | (aspectId & 0xFFFFFFFFL);
    }
    /**
     * The unsigned shift returns the hex index that stateKey stored, as long as that index was
     * non-negative.
     */
    private static int hiHex(long key)    { return (int) (key >>> 32); }
    /**
     * The cast keeps only the low 32 bits, which is the aspect id as stored.
     */
    private static int loAspect(long key) { return (int) key; }

    /**
     * Per-thread transposition table. Maps a (hexIdx, aspectId) state key to
     * a g cost stamped with a per-solve generation.
     *
     * <p>Stamping: every entry is tagged with a per-solve generation counter.
     * Entries from other generations are ignored by {@link #get}.
     *
     * <p>Capacity: bounded — when the table grows past {@code maxEntries}
     * it is rebuilt keeping only entries from the most-recent two generations.
     */
    static final class TranspositionTable {
        static final int maxEntries = 1 << 20;
        private final LongLongLongMap map;
        private long generation;

        TranspositionTable(int initialCap) {
            this.map = new LongLongLongMap(initialCap);
            this.generation = 0;
        }

        /**
         * The generation count is per table, and so per thread. It rises by one with every solve.
         */
        synchronized int nextGeneration() { return (int) (++generation); }

        synchronized double get(int hexIdx, int aspectId, int gen) {
            long k = stateKey(hexIdx, aspectId);
            long stamp = map.stamp(k);
            // An entry stamped by another generation reads as missing (NaN).
            if (stamp != gen) return Double.NaN;
            long v = map.getOrDefault(k, Double.doubleToRawLongBits(Double.NaN));
            if (v == Double.doubleToRawLongBits(Double.NaN)) return Double.NaN;
            return Double.longBitsToDouble(v);
        }

        synchronized void put(int hexIdx, int aspectId, int gen, double g) {
            long k = stateKey(hexIdx, aspectId);
            map.putStamped(k, Double.doubleToRawLongBits(g), gen);
            // Eviction starts once the table holds more than 2^20, or 1,048,576, entries.
            if (map.size() > maxEntries) evict();
        }

        private void evict() {
            // Rebuild into a separate map keeping only entries
            // matching the two most-recent generations.
            LongLongLongMap fresh = new LongLongLongMap(map.capacity());
            long[] keys = map.keys();
            long[] values = map.values();
            for (int i = 0; i < keys.length; i++) {
                long stamp = map.stamp(keys[i]);
                // Only entries stamped with the current or the previous generation survive.
                if (stamp == generation || stamp == generation - 1) {
                    fresh.putStamped(keys[i], values[i], stamp);
                }
            }
            map.clear();
            long[] nk = fresh.keys();
            long[] nv = fresh.values();
            for (int i = 0; i < nk.length; i++) {
                map.putStamped(nk[i], nv[i], fresh.stamp(nk[i]));
            }
        }
    }

    /**
     * Each thread gets its own table, starting at 2^16 slots.
     */
    private static final ThreadLocal<TranspositionTable> TT = ThreadLocal.withInitial(
            () -> new TranspositionTable(1 << 16));

    // ── Bidirectional A* ───────────────────────────────────────────────────

    private static class BiDirResult {
        final boolean found; final List<PathPlacement> path;
        BiDirResult(boolean f, List<PathPlacement> p) { found = f; path = p; }
        static final BiDirResult MISS = new BiDirResult(false, List.of());
    }

    /**
     * Per-row copy of the compatibility table, used as the candidate table
     * for the backward expansion.
     */
    private static int[][] reverseCompat(int[][] compat) {
        int n = compat.length;
        int[][] rev = new int[n][];
        // Each row is copied on its own, so changes to the result never reach compat.
        for (int i = 0; i < n; i++) rev[i] = compat[i].clone();
        return rev;
    }

    private static BiDirResult tryBidirectional(NoteGeometry g, AspectCosts costs,
                                                 Map<HexCoord, Integer> hexIdx,
                                                 Set<HexCoord> from, Set<HexCoord> target,
                                                 Map<HexCoord, String> placements,
                                                 Random rng, long deadlineNs,
                                                 boolean pro, SearchLimits limits,
                                                 SolveBudget budget,
                                                 TranspositionTable tt, int generation,
                                                 double minStepCost) {
        // The expansion helpers read this through minStepCost(), so it must be set before the
        // first expansion of each pass.
        MIN_STEP_COST.get()[0] = minStepCost;
        int[][] compat = g.compat;
        int[][] backCompat = reverseCompat(compat);
        LongLongLongMap gFwd = new LongLongLongMap(1 << 12);
        LongLongLongMap gBwd = new LongLongLongMap(1 << 12);
        LongLongLongMap parentFwd = new LongLongLongMap(1 << 12);
        LongLongLongMap parentBwd = new LongLongLongMap(1 << 12);
        PriorityQueue<EntryV2> openFwd = new PriorityQueue<>();
        PriorityQueue<EntryV2> openBwd = new PriorityQueue<>();

        // Wave-1 sources. parentFwd values: 0 = this is a source (no parent).
        long es = 0L;
        for (HexCoord h : from) {
            String a = aspectAt(g, placements, h);
            Integer aid = a == null ? null : costs.idOf(a);
            if (aid == null || aid < 0) continue;
            long sk = stateKey(hexIdx.get(h), aid);
            int hd = HexDistance.pointToSet(h, target);
            // The heuristic is hex distance times the cheapest step cost. For example, a distance
            // of 3 and a minimum step of 2.0 give an f of 6.0.
            double f = hd * minStepCost;
            gFwd.put(sk, encodeCost(0.0));
            // A packed parent of 0 marks a seed, and reconstruction stops when it reads 0.
            parentFwd.put(sk, encodeParent(0L, 0));
            // In pro mode the jitter is below 1e-7. It only reorders near-equal f values, and
            // backward seeds never get it.
            openFwd.add(new EntryV2(h, aid, 0.0, f, es++, pro ? rng.nextDouble() * 1e-7 : 0));
        }
        for (HexCoord h : target) {
            String a = aspectAt(g, placements, h);
            Integer aid = a == null ? null : costs.idOf(a);
            if (aid == null || aid < 0) continue;
            long sk = stateKey(hexIdx.get(h), aid);
            int hd = HexDistance.pointToSet(h, from);
            double f = hd * minStepCost;
            gBwd.put(sk, encodeCost(0.0));
            parentBwd.put(sk, encodeParent(0L, 0)); // source for backward search
            openBwd.add(new EntryV2(h, aid, 0.0, f, es++, 0));
        }
        // If either side has no seed with a known aspect, bidirectional search cannot meet. The
        // uni-directional pass is still tried.
        if (openFwd.isEmpty() || openBwd.isEmpty()) return BiDirResult.MISS;

        double best = Double.POSITIVE_INFINITY;
        long meetingFwdKey = 0L;
        long meetingBwdKey = 0L;
        boolean met = false;

        // Minimum f at the head of each queue — used as the terminator
        // lower bound, NOT the best g popped so far.
        double minOpenFwd = peekMinF(openFwd);
        double minOpenBwd = peekMinF(openBwd);
        while (!openFwd.isEmpty() && !openBwd.isEmpty() && budget.shouldContinue()
                && System.nanoTime() <= deadlineNs) {
            // Terminator: once a meeting exists, stop when the sum of both
            // directions' minimum-open f values exceeds best. Otherwise KEEP
            // expanding the side with the smaller minimum-open f.
            if (met && (minOpenFwd + minOpenBwd) > best + 1e-9) break;
            // On equal minimum f the forward side is expanded, so ties never starve it.
            boolean expandForward = minOpenFwd <= minOpenBwd;
            if (expandForward) {
                EntryV2 cur = openFwd.poll();
                long sk = stateKey(hexIdx.get(cur.hex), cur.aspect);
                // The default -1L is the all-ones bit pattern, which is a NaN. An absent key
                // therefore decodes to NaN, the same as ABSENT_BITS. A popped entry whose g is
                // worse than the recorded g is a stale duplicate and is dropped.
                double known = decodeCost(gFwd.getOrDefault(sk, -1));
                // The 1e-9 tolerance stops rounding noise from discarding an entry whose g equals
                // the recorded best.
                if (Double.isNaN(known) || cur.g > known + 1e-9) {
                    minOpenFwd = peekMinF(openFwd);
                    continue;
                }
                long meetKey = stateKey(hexIdx.get(cur.hex), cur.aspect);
                double gB = decodeCost(gBwd.getOrDefault(meetKey, -1));
                if (!Double.isNaN(gB)) {
                    double total = cur.g + gB;
                    // Both directions key the same full state, so the forward and backward meeting
                    // keys are always equal.
                    if (total < best) {
                        best = total;
                        meetingFwdKey = meetKey;
                        meetingBwdKey = meetKey;
                        met = true;
                    }
                }
                expandForwardOne(g, costs, hexIdx, placements, cur, openFwd, gFwd, parentFwd, compat, target, rng, pro, limits, budget, deadlineNs, es);
                es = EntryV2.serialBase;
            } else {
                EntryV2 cur = openBwd.poll();
                long sk = stateKey(hexIdx.get(cur.hex), cur.aspect);
                double known = decodeCost(gBwd.getOrDefault(sk, -1));
                if (Double.isNaN(known) || cur.g > known + 1e-9) {
                    minOpenBwd = peekMinF(openBwd);
                    continue;
                }
                long meetKey = stateKey(hexIdx.get(cur.hex), cur.aspect);
                double gF = decodeCost(gFwd.getOrDefault(meetKey, -1));
                if (!Double.isNaN(gF)) {
                    double total = gF + cur.g;
                    if (total < best) {
                        best = total;
                        meetingFwdKey = meetKey;
                        meetingBwdKey = meetKey;
                        met = true;
                    }
                }
                expandBackwardOne(g, costs, hexIdx, placements, cur, openBwd, gBwd, parentBwd, backCompat, from, rng, limits, budget, deadlineNs, es);
                es = EntryV2.serialBase;
            }
            minOpenFwd = peekMinF(openFwd);
            minOpenBwd = peekMinF(openBwd);
        }
        // A meeting is only recorded with a finite total, so best is finite whenever met is true.
        if (met && !Double.isInfinite(best)) {
            List<PathPlacement> path = reconstructFromBothEnds(
                    hexesOf(g), hexIdx, parentFwd, parentBwd,
                    meetingFwdKey, meetingBwdKey, g, costs);
            return new BiDirResult(true, path);
        }
        return BiDirResult.MISS;
    }

    private static long es = 0L;
    // Step-cost lower bound read by the expansion helpers' heuristic, one per thread like TT.
    private static final ThreadLocal<double[]> MIN_STEP_COST = ThreadLocal.withInitial(() -> new double[1]);

    /**
     * One forward expansion step.
     *
     * <ul>
     *   <li>Blank neighbours → handed to {@link #tryJumpForward} (jump-
     *       point-style). The jump returns either the landing hex with its
     *       candidate aspects, or {@code null}; in the latter case we fall
     *       back to one 1-hop push so we never skip a valid expansion.
     *   <li>Fixed or placed neighbours → pushed with their own aspect at no
     *       extra cost when related to the current aspect.
     * </ul>
     */
    private static void expandForwardOne(NoteGeometry g, AspectCosts costs,
                                          Map<HexCoord, Integer> hexIdx,
                                          Map<HexCoord, String> placements,
                                          EntryV2 cur,
                                          PriorityQueue<EntryV2> open,
                                          LongLongLongMap gScore, LongLongLongMap parent,
                                          int[][] compat, Set<HexCoord> target,
                                          Random rng, boolean pro, SearchLimits limits,
                                          SolveBudget budget, long deadlineNs,
                                          long esIn) {
        // The clone is needed because shuffling in place would reorder the shared ALL_DIRS array
        // for every caller.
        int[] dirs = HexCoord.ALL_DIRS.clone();
        shuffle(dirs, rng);
        for (int dir : dirs) {
            HexCoord n = cur.hex.neighbor(dir);
            String fixed = g.fixedAspect().get(n);
            if (fixed == null) fixed = placements.get(n);
            if (fixed != null) {
                Integer nid = costs.idOf(fixed);
                if (nid == null || nid < 0) continue;
                // A fixed or placed neighbour costs nothing extra, since it is already on the
                // board. It is reachable only when its tag is related to the current aspect's tag.
                String fromTag = costs.aspect(cur.aspect).tag();
                String toTag = costs.aspect(nid).tag();
                if (!costs.catalog().areRelatedByTag(fromTag, toTag)) continue;
                long sk = stateKey(hexIdx.get(n), nid);
                double ng = cur.g;
                double known = decodeCost(gScore.getOrDefault(sk, -1));
                if (Double.isNaN(known) || ng + 1e-9 < known) {
                    gScore.put(sk, encodeCost(ng));
                    // The serial is masked to 31 bits so the stored value is non-negative.
                    parent.put(sk, encodeParent(stateKey(hexIdx.get(cur.hex), cur.aspect), (int) (esIn & 0x7FFFFFFFL)));
                    int hd = HexDistance.pointToSet(n, target);
                    double f = ng + hd * minStepCost();
                    open.add(new EntryV2(n, nid, ng, f, esIn, pro ? rng.nextDouble() * 1e-7 : 0));
                }
                continue;
            }
            if (!g.blanks().contains(n)) continue;
            // Blank neighbour — try a jump and push the exact landing. The scan starts from the
            // current hex, so the neighbour is the first cell checked and counted.
            JpsHop hop = tryJumpForward(g, costs, hexIdx, placements, cur.hex, dir, pro, rng, limits, cur.aspect, target);
            if (hop == null) {
                // Jump refused — fall back to one 1-hop step.
                enumerateForwardAt(g, costs, hexIdx, placements, open, gScore, parent, target, rng, pro, limits, n, cur.aspect, cur.hex, cur.g, esIn);
            } else {
                // Push the exact landing (the neighbour) as a direct child of
                // the current state.
                for (int cand : hop.aspects) {
                    // A step never repeats the current aspect.
                    if (cand == cur.aspect) continue;
                    String tag = costs.aspect(cand).tag();
                    if (!g.isSafeFromNegative(hop.landing, tag)) continue;
                    double stepCost = costs.unitCost(cand);
                    if (stepCost >= 5.0e11) continue;
                    // The cost scales with the hops covered. For example, a unit cost of 2.0 over
                    // a 3-step jump adds 6.0.
                    double ng = cur.g + stepCost * hop.steps;
                    long sk = stateKey(hexIdx.get(hop.landing), cand);
                    double known = decodeCost(gScore.getOrDefault(sk, -1));
                    if (Double.isNaN(known) || ng + 1e-9 < known) {
                        gScore.put(sk, encodeCost(ng));
                        parent.put(sk, encodeParent(stateKey(hexIdx.get(cur.hex), cur.aspect), (int) (esIn & 0x7FFFFFFFL)));
                        int hd = HexDistance.pointToSet(hop.landing, target);
                        double f = ng + hd * minStepCost();
                        open.add(new EntryV2(hop.landing, cand, ng, f, esIn, pro ? rng.nextDouble() * 1e-7 : 0));
                    }
                }
                // On a fork stop, enumerate the LANDING cell too, in case
                // jump candidate filters were too tight.
                if (hop.stopDir != null) {
                    enumerateForwardAt(g, costs, hexIdx, placements, open, gScore, parent, target, rng, pro, limits, hop.landing, cur.aspect, cur.hex, cur.g, esIn);
                }
            }
        }
    }

    private static double minStepCost() { return MIN_STEP_COST.get()[0]; }

    // ── Jump-point-style pruning ─────────────────────────────────────────

    /**
     * Jump-point scan along {@code dir}. Returns the landing cell either at
     * the first forced-neighbour fork (with {@code stopDir} set) or at the
     * first cell adjacent to the target; {@code null} if the line leaves the
     * blanks, meets a placed/fixed cell or a negative neighbour, runs out of
     * candidate aspects, or exceeds the jump length.
     *
     * <p>A fork is "forced" if any non-blank neighbour of the mid-line cell
     * (other than the entry {@code dir} direction) has a fixed or placed aspect.
     */
    private static JpsHop tryJumpForward(NoteGeometry g, AspectCosts costs,
                                          Map<HexCoord, Integer> hexIdx,
                                          Map<HexCoord, String> placements,
                                          HexCoord start, int dir,
                                          boolean pro, Random rng, SearchLimits limits,
                                          int fromAspect, Set<HexCoord> target) {
        HexCoord cur = start;
        int steps = 0;
        // The scan stops at the first cell: a landing past it would leave the cells between it and
        // the current hex without placements. A longer open line returns null and falls back to a
        // 1-hop step.
        final int MAX_JUMP = 1;
        while (steps < MAX_JUMP) {
            HexCoord next = cur.neighbor(dir);
            // Each cell must pass three checks in order: it is blank, it has no negative
            // neighbour, and it holds no fixed or placed aspect. Any failure abandons the whole
            // jump.
            if (!g.blanks().contains(next)) return null;
            if (cellHasBlockingNegative(g, costs, next, fromAspect)) return null;
            if (g.fixedAspect().containsKey(next) || placements.containsKey(next)) return null;
            if (hasForcedNeighbour(g, placements, next, dir)) {
                // Stop at the fork and hand it back as the landing.
                int[] aspects = candidateAspects(g, costs, fromAspect, target, next, rng, pro, limits == null ? SearchLimits.DEFAULT_CANDIDATE_LIMIT : limits.effectiveCandidateLimit());
                if (aspects.length == 0) return null;
                JpsHop out = new JpsHop();
                out.landing = next;
                // Here next has not been counted in steps yet, hence the +1.
                out.steps = steps + 1;
                out.aspects = aspects;
                out.stopDir = dir;
                return out;
            }
            cur = next;
            steps++;

            // Reached a cell adjacent to the target? Then stop here.
            if (HexDistance.pointToSet(cur, target) == 1) {
                int[] aspects = candidateAspects(g, costs, fromAspect, target, cur, rng, pro, limits == null ? SearchLimits.DEFAULT_CANDIDATE_LIMIT : limits.effectiveCandidateLimit());
                if (aspects.length == 0) return null;
                JpsHop out = new JpsHop();
                out.landing = cur;
                out.steps = steps;
                out.aspects = aspects;
                return out;
            }
        }
        return null;
    }

    /**
     * Does cell {@code h} have any non-blank neighbour at index ≠ {@code entryDir}
     * that carries a fixed or placed aspect? If so, expanding
     * forward from this cell is a fork — we MUST enumerate it.
     */
    private static boolean hasForcedNeighbour(NoteGeometry g, Map<HexCoord, String> placements,
                                               HexCoord h, int entryDir) {
        for (int d = 0; d < 6; d++) {
            if (d == entryDir) continue;
            HexCoord nb = h.neighbor(d);
            if (!g.blanks().contains(nb)) {
                if (g.fixedAspect().containsKey(nb) || placements.containsKey(nb)) return true;
                String fa = g.fixedAspect().get(nb);
                if (fa == null) fa = placements.get(nb);
                if (fa != null) return true;
            }
        }
        return false;
    }

    private static boolean cellHasBlockingNegative(NoteGeometry g, AspectCosts costs, HexCoord h, int fromAspect) {
        // We can't know which aspect we'd place; assume it conflicts if
        // the cell is adjacent to ANY negative aspect.
        boolean anyNeg = false;
        // This is conservative: any negative aspect among the six neighbours blocks the jump,
        // whatever aspect would be placed. fromAspect is not consulted.
        for (int d = 0; d < 6; d++) {
            if (g.negativeAspect().containsKey(h.neighbor(d))) {
                anyNeg = true;
                break;
            }
        }
        if (!anyNeg) return false;
        return true;
    }

    private static class JpsHop {
        HexCoord landing;
        int steps;
        int[] aspects;
        Integer stopDir;  // null ⇒ we hit target adjacency; non-null ⇒ fork-stop
    }

    private static void enumerateForwardAt(NoteGeometry g, AspectCosts costs,
                                            Map<HexCoord, Integer> hexIdx,
                                            Map<HexCoord, String> placements,
                                            PriorityQueue<EntryV2> open,
                                            LongLongLongMap gScore, LongLongLongMap parent,
                                            Set<HexCoord> target, Random rng, boolean pro,
                                            SearchLimits limits,
                                            HexCoord n, int curAspect, HexCoord curHex,
                                            double curG, long esIn) {
        int[] cands = candidateAspects(g, costs, curAspect, target, n, rng, pro, limits == null ? SearchLimits.DEFAULT_CANDIDATE_LIMIT : limits.effectiveCandidateLimit());
        for (int nid : cands) {
            if (nid == curAspect) continue;
            String tag = costs.aspect(nid).tag();
            if (!g.isSafeFromNegative(n, tag)) continue;
            double stepCost = costs.unitCost(nid);
            if (stepCost >= 5.0e11) continue;
            double ng = curG + stepCost;
            long sk = stateKey(hexIdx.get(n), nid);
            double known = decodeCost(gScore.getOrDefault(sk, -1));
            if (Double.isNaN(known) || ng + 1e-9 < known) {
                gScore.put(sk, encodeCost(ng));
                parent.put(sk, encodeParent(stateKey(hexIdx.get(curHex), curAspect), (int) (esIn & 0x7FFFFFFFL)));
                int hd = HexDistance.pointToSet(n, target);
                double f = ng + hd * minStepCost();
                open.add(new EntryV2(n, nid, ng, f, esIn, pro ? rng.nextDouble() * 1e-7 : 0));
            }
        }
    }

    private static void expandBackwardOne(NoteGeometry g, AspectCosts costs,
                                           Map<HexCoord, Integer> hexIdx,
                                           Map<HexCoord, String> placements,
                                           EntryV2 cur,
                                           PriorityQueue<EntryV2> open,
                                           LongLongLongMap gScore, LongLongLongMap parent,
                                           int[][] backCompat, Set<HexCoord> from,
                                           Random rng, SearchLimits limits,
                                           SolveBudget budget, long deadlineNs,
                                           long esIn) {
        int[] dirs = HexCoord.ALL_DIRS.clone();
        shuffle(dirs, rng);
        for (int dir : dirs) {
            HexCoord n = cur.hex.neighbor(dir);
            String fixed = g.fixedAspect().get(n);
            if (fixed == null) fixed = placements.get(n);
            if (fixed != null) {
                Integer nid = costs.idOf(fixed);
                if (nid == null || nid < 0) continue;
                String fromTag = costs.aspect(nid).tag();
                String toTag = costs.aspect(cur.aspect).tag();
                if (!costs.catalog().areRelatedByTag(fromTag, toTag)) continue;
                long sk = stateKey(hexIdx.get(n), nid);
                double known = decodeCost(gScore.getOrDefault(sk, -1));
                // Going backward, the tag relation is checked from the neighbour to the current
                // aspect, the reverse of the forward check. The fixed neighbour again adds no
                // cost.
                if (Double.isNaN(known) || cur.g + 1e-9 < known) {
                    gScore.put(sk, encodeCost(cur.g));
                    parent.put(sk, encodeParent(stateKey(hexIdx.get(cur.hex), cur.aspect), (int) (esIn & 0x7FFFFFFFL)));
                    int hd = HexDistance.pointToSet(n, from);
                    double f = cur.g + hd * minStepCost();
                    open.add(new EntryV2(n, nid, cur.g, f, esIn, 0));
                }
            } else if (g.blanks().contains(n)) {
                // The candidate row is indexed by the current aspect id. A null row means there is
                // nothing to place beside it.
                int[] cands = backCompat[cur.aspect];
                if (cands == null) continue;
                int limit = cands.length;
                for (int nid : cands) {
                    if (nid == cur.aspect) continue;
                    String tag = costs.aspect(nid).tag();
                    if (!g.isSafeFromNegative(n, tag)) continue;
                    double stepCost = costs.unitCost(nid);
                    if (stepCost >= 5.0e11) continue;
                    double ng = cur.g + stepCost;
                    long sk = stateKey(hexIdx.get(n), nid);
                    double known = decodeCost(gScore.getOrDefault(sk, -1));
                    if (Double.isNaN(known) || ng + 1e-9 < known) {
                        gScore.put(sk, encodeCost(ng));
                        parent.put(sk, encodeParent(stateKey(hexIdx.get(cur.hex), cur.aspect), (int) (esIn & 0x7FFFFFFFL)));
                        int hd = HexDistance.pointToSet(n, from);
                        double f = ng + hd * minStepCost();
                        // For backward iteration, there is no jump-pruning;
                        // the limit is the full candidate row.
                        if (limit <= 0 || cands.length <= limit) {
                            open.add(new EntryV2(n, nid, ng, f, esIn, 0));
                        }
                    }
                }
            }
        }
    }

    private static class UniDirResult {
        final boolean found; final List<PathPlacement> path;
        UniDirResult(boolean f, List<PathPlacement> p) { found = f; path = p; }
    }

    private static UniDirResult uniDirectional(NoteGeometry g, AspectCosts costs,
                                                Map<HexCoord, Integer> hexIdx,
                                                Set<HexCoord> from, Set<HexCoord> target,
                                                Map<HexCoord, String> placements,
                                                Random rng, long deadlineNs,
                                                boolean pro, SearchLimits limits,
                                                SolveBudget budget,
                                                TranspositionTable tt, int generation,
                                                double minStepCost) {
        MIN_STEP_COST.get()[0] = minStepCost;
        LongLongLongMap gScore = new LongLongLongMap(1 << 12);
        LongLongLongMap parent = new LongLongLongMap(1 << 12);
        PriorityQueue<EntryV2> open = new PriorityQueue<>();
        // Each state is expanded at most once per pass, even if it is re-pushed with an equal g.
        Set<Long> pendingSeen = new HashSet<>();
        long esIn = 0L;
        for (HexCoord h : from) {
            String a = aspectAt(g, placements, h);
            Integer aid = a == null ? null : costs.idOf(a);
            if (aid == null || aid < 0) continue;
            long sk = stateKey(hexIdx.get(h), aid);
            gScore.put(sk, encodeCost(0.0));
            parent.put(sk, encodeParent(0L, 0));
            int hd = HexDistance.pointToSet(h, target);
            open.add(new EntryV2(h, aid, 0.0, hd * minStepCost, esIn++, pro ? rng.nextDouble() * 1e-7 : 0));
        }
        EntryV2 meeting = null;
        while (!open.isEmpty() && budget.shouldContinue() && System.nanoTime() <= deadlineNs) {
            EntryV2 cur = open.poll();
            long sk = stateKey(hexIdx.get(cur.hex), cur.aspect);
            double known = decodeCost(gScore.getOrDefault(sk, -1));
            // Unlike the bidirectional loop, an entry with no recorded g is not skipped here.
            if (!Double.isNaN(known) && cur.g > known + 1e-9) continue;
            // The 1.001 factor slightly inflates the remaining-distance bound. The prune compares
            // it against the g of a found meeting, or against infinity before one exists.
            if (cur.g + HexDistance.pointToSet(cur.hex, target) * minStepCost * 1.001 > (meeting == null ? Double.POSITIVE_INFINITY : meeting.g)) continue;
            // The goal test happens when an entry is popped, not when it is pushed, so the first
            // target popped is the one kept.
            if (target.contains(cur.hex)) {
                meeting = cur;
                break;
            }
            long seenKey = stateKey(hexIdx.get(cur.hex), cur.aspect);
            if (!pendingSeen.add(seenKey)) continue;
            // Expand forward — exact-hex jump landings as direct children.
            expandForwardOne(g, costs, hexIdx, placements, cur, open, gScore, parent, g.compat, target, rng, pro, limits, budget, deadlineNs, esIn);
            esIn = EntryV2.serialBase;
        }
        pendingSeen.clear();
        if (meeting == null) return new UniDirResult(false, List.of());
        return new UniDirResult(true, reconstructUni(parent, hexIdx, g, costs, meeting));
    }

    /**
     * Choose at-most-{@code candidateLimit} candidate aspects to enumerate
     * when extending into {@code position}. Outside pro mode every
     * compatible aspect is returned.
     *
     * <p>If {@code candidateLimit} is non-positive, or the pool is no larger
     * than the limit, the full pool is returned. Otherwise the selection is
     * the first few entries of the pool, then aspects related to fixed
     * target neighbours of {@code position}, then a few random picks.
     */
    private static int[] candidateAspects(NoteGeometry g, AspectCosts costs,
                                           int current, Set<HexCoord> target,
                                           HexCoord position, Random rng,
                                           boolean pro, int candidateLimit) {
        int[] all = g.compat[current];
        if (all == null || all.length == 0) return new int[0];
        int limit = pro ? candidateLimit : all.length;
        // The compat row is returned as is, not copied, so callers must not modify the result.
        if (limit <= 0 || all.length <= limit) return all;
        LinkedHashSet<Integer> selected = new LinkedHashSet<>();
        // Always include a few of "all"'s deterministic head.
        int cheap = Math.min(5, all.length);
        for (int i = 0; i < cheap; i++) selected.add(all[i]);
        // Sweep neighbours of `position` for "next-step targets".
        for (int d = 0; d < 6 && selected.size() < limit; d++) {
            HexCoord nb = position.neighbor(d);
            if (target.contains(nb)) {
                String targetAspect = g.fixedAspect().get(nb);
                int tid = costs.idOf(targetAspect);
                if (tid >= 0) {
                    for (int x : all) {
                        if (x == tid || costs.catalog().areRelatedByTag(costs.aspect(x).tag(), costs.aspect(tid).tag())) {
                            selected.add(x);
                            if (selected.size() >= limit) break;
                        }
                    }
                }
            }
        }
        // Stochastic diversity: randomly add a few more entries from
        // the broader pool.
        int attempts = Math.min(12, all.length);
        // At most 12 random draws are made, and duplicates collapse in the set, so the result can
        // be shorter than limit.
        while (selected.size() < limit && attempts-- > 0) {
            int idx = rng.nextInt(all.length);
            selected.add(all[idx]);
        }
        return selected.stream().mapToInt(Integer::intValue).toArray();
    }


    // ── helpers ────────────────────────────────────────────────────────────

    private static String aspectAt(NoteGeometry g, Map<HexCoord, String> placements, HexCoord h) {
        String x = g.fixedAspect().get(h);
        return x != null ? x : placements.get(h);
    }

    private static boolean anyInBoth(Set<HexCoord> a, Set<HexCoord> b) {
        for (HexCoord h : a) if (b.contains(h)) return true;
        return false;
    }

    private static long encodeCost(double c) { return Double.doubleToRawLongBits(c); }
    /**
     * A stored cost of -1.0 is indistinguishable from an absent entry.
     */
    private static long   ABSENT_BITS  = Double.doubleToRawLongBits(-1.0);
    private static double decodeCost(long bits) { return bits == ABSENT_BITS ? Double.NaN : Double.longBitsToDouble(bits); }
    /** The parent's hex index and aspect id take 16 bits each of the high half, so both survive. */
    private static long encodeParent(long parentKey, int serial) {
        return ((long) hiHex(parentKey) << 48) | ((parentKey & 0xFFFFL) << 32) | (serial & 0xFFFFFFFFL);
    }
    private static long parentKeyOf(long p)   { return stateKey((int) (p >>> 48), (int) ((p >>> 32) & 0xFFFFL)); }
    private static int  serialOf(long p)      { return (int) p; }

    /** Uni-directional reconstruction walking parent links from the meeting state back to the source. */
    private static List<PathPlacement> reconstructUni(LongLongLongMap parent,
                                                       Map<HexCoord, Integer> hexIdx,
                                                       NoteGeometry g,
                                                       AspectCosts costs,
                                                       EntryV2 meeting) {
        LinkedHashMap<HexCoord, PathPlacement> out = new LinkedHashMap<>();
        int curIdx = hexIdx.get(meeting.hex);
        int curAspect = meeting.aspect;
        long curKey = stateKey(curIdx, curAspect);
        Set<Long> seen = new HashSet<>();
        int guard = 0;
        // The step guard of 100,000 and the seen set both stop a parent cycle from looping
        // forever.
        while (guard++ < MAX_RECONSTRUCT_STEPS && seen.add(curKey)) {
            long packed = parent.getOrDefault(curKey, 0L);
            if (packed == 0L) break;
            long pKey = parentKeyOf(packed);
            if (pKey == 0L) break;
            HexCoord h = hexFromIdx(g, curIdx);
            // Fixed hexes are never emitted. If a hex is reached twice, the later aspect replaces
            // the earlier one, but the hex keeps its first position in the output.
            if (h != null && !g.fixedAspect().containsKey(h)) {
                out.put(h, new PathPlacement(h, costs.aspect(curAspect).tag()));
            }
            curIdx = hiHex(pKey);
            curAspect = loAspect(pKey);
            curKey = pKey;
        }
        return new ArrayList<>(out.values());
    }

    private static final ThreadLocal<List<HexCoord>> HEX_INDEX_CACHE = new ThreadLocal<>();
    private static HexCoord hexFromIdx(NoteGeometry g, int idx) {
        List<HexCoord> cached = HEX_INDEX_CACHE.get();
        // The cache is per thread. It is rebuilt when the grid's size or key order differs from
        // the cached list.
        if (cached == null || cached.size() != g.grid().size() || !sameGrid(cached, g)) {
            cached = new ArrayList<>(g.grid().keySet());
            HEX_INDEX_CACHE.set(cached);
        }
        // An index outside the grid yields null, and the caller then skips that step.
        return idx >= 0 && idx < cached.size() ? cached.get(idx) : null;
    }
    private static boolean sameGrid(List<HexCoord> cached, NoteGeometry g) {
        int i = 0;
        for (HexCoord h : g.grid().keySet()) {
            // The keys are compared in iteration order. A grid longer than the cache fails here,
            // while a shorter one is caught by the size check.
            if (i < cached.size()) {
                HexCoord c = cached.get(i);
                if (!c.equals(h)) return false;
                i++;
            } else return false;
        }
        return true;
    }

    /** Bidirectional reconstruction: walk parentFwd backward to src, parentBwd forward to dst. */
    private static List<PathPlacement> reconstructFromBothEnds(List<HexCoord> hexes,
            Map<HexCoord, Integer> hexIdx,
            LongLongLongMap parentFwd, LongLongLongMap parentBwd,
            long meetingFwdKey, long meetingBwdKey, NoteGeometry g, AspectCosts costs) {
        LinkedHashMap<HexCoord, PathPlacement> out = new LinkedHashMap<>();
        // Forward half — walks backward from meeting to source. Each node
        // is emitted with its own stored aspect.
        Set<Long> seenFwd = new HashSet<>();
        long fKey = meetingFwdKey;
        int guard = 0;
        while (guard++ < MAX_RECONSTRUCT_STEPS && seenFwd.add(fKey)) {
            long packed = parentFwd.getOrDefault(fKey, 0L);
            if (packed == 0L) break;
            long pKey = parentKeyOf(packed);
            if (pKey == 0L) break;
            int curIdx = hiHex(fKey);
            int curAspect = loAspect(fKey);
            HexCoord h = hexFromIdx(g, curIdx);
            if (h != null && !g.fixedAspect().containsKey(h)) {
                out.put(h, new PathPlacement(h, costs.aspect(curAspect).tag()));
            }
            fKey = pKey;
        }
        // Backward half: walk from meeting back to target. Collect the
        // parent keys in walk order (meeting-bwd → ... → target)
        // then REVERSE, so each output entry keeps its OWN stored aspect.
        List<Long> bwdList = new ArrayList<>();
        Set<Long> seenBwd = new HashSet<>();
        long bKey = meetingBwdKey;
        guard = 0;
        while (guard++ < MAX_RECONSTRUCT_STEPS && seenBwd.add(bKey)) {
            long packed = parentBwd.getOrDefault(bKey, 0L);
            if (packed == 0L) break;
            long pKey = parentKeyOf(packed);
            if (pKey == 0L) break;
            bwdList.add(pKey);
            bKey = pKey;
        }
        // Reversing the list puts target-side states after the meeting. Each state keeps its own
        // stored aspect.
        Collections.reverse(bwdList);
        for (long k : bwdList) {
            int curIdx = hiHex(k);
            int curAspect = loAspect(k);
            HexCoord h = hexFromIdx(g, curIdx);
            if (h != null && !g.fixedAspect().containsKey(h)) {
                out.put(h, new PathPlacement(h, costs.aspect(curAspect).tag()));
            }
        }
        return new ArrayList<>(out.values());
    }

    private static void shuffle(int[] a, Random rng) {
        // This is a Fisher–Yates shuffle: each position swaps with a random index at or below it.
        for (int i = a.length - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            int t = a[i]; a[i] = a[j]; a[j] = t;
        }
    }

    /**
     * An empty queue reports +infinity. The sum in the terminator then cannot fall under best, and
     * the other side always wins the expansion choice.
     */
    private static double peekMinF(PriorityQueue<EntryV2> pq) {
        return pq.isEmpty() ? Double.POSITIVE_INFINITY : pq.peek().f;
    }

    /** OPEN entry, primitives only. Min-heap by {@code f}, then center dist, then {@code g}, then serial. */
    private static final class EntryV2 implements Comparable<EntryV2> {
        final HexCoord hex;
        final int aspect;
        final double g;
        final double f;
        final long serial;
        final double jitter; // small random tie-break added to f
        static long serialBase = 0L;
        EntryV2(HexCoord hex, int aspect, double g, double f, long serial, double jitter) {
            this.hex = hex; this.aspect = aspect; this.g = g; this.f = f; this.serial = serial; this.jitter = jitter;
        }
        @Override public int compareTo(EntryV2 o) {
            // Jitter affects only the ordering here; the stored f stays unchanged for the
            // terminator.
            int c = Double.compare(f + jitter, o.f + o.jitter);
            if (c != 0) return c;
            // On equal f, the hex with the smaller centerDistance comes first.
            c = Integer.compare(hex.centerDistance(), o.hex.centerDistance());
            if (c != 0) return c;
            c = Double.compare(g, o.g);
            if (c != 0) return c;
            // The serial is the final tie-break, so two entries compare equal only when the serial
            // also matches.
            return Long.compare(serial, o.serial);
        }
    }

    private static List<HexCoord> hexesOf(NoteGeometry g) {
        return new ArrayList<>(g.grid().keySet());
    }
}
