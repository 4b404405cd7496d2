package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.CellView;
import com.github.dalvitor.solver.domain.HexCoord;
import com.github.dalvitor.solver.domain.NoteView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * A cheap lower bound on the blanks a solve has to fill. For every pair of anchor groups the
 * fewest FREE cells any connecting path would have to fill is computed; the largest of these is
 * compared with the number of FREE cells on the board. When it exceeds them the puzzle cannot be
 * connected.
 *
 * Cell costs: FREE = 1, ANCHOR/FIXED = 0, BLOCKED/OUT_OF_BOARD or missing = impassable.
 */
public final class ConnectivityBudget {

    private ConnectivityBudget() {
    }

    /** Result: the max over anchor-group pairs of the cheapest connecting path's blank count, plus the pair that defines it. */
    public record Budget(int minBlanksNeeded, int availableBlanks, Pair hardestPair) {
        /**
         * True only when a bound was computed and it exceeds the FREE count. The -1 "nothing to
         * budget" result can never be impossible, because blanks are never negative.
         */
        public boolean impossible() {
            return minBlanksNeeded > availableBlanks;
        }

        /**
         * Example: 3 blanks needed and 5 available gives slack 2. With the -1 result, slack is
         * blanks + 1.
         */
        public int slack() {
            return availableBlanks - minBlanksNeeded;
        }
    }

    /** The anchor pair whose connection costs the most blanks (the binding constraint). */
    public record Pair(HexCoord a, HexCoord b, int cost) {
    }

    public static Budget of(NoteGeometry geometry, NoteView note) {
        // A geometry's own note takes precedence; the note argument is read only when geometry is
        // null.
        NoteView view = geometry != null ? geometry.note() : note;
        if (view == null || view.cells() == null || view.cells().isEmpty()) {
            // An empty or missing board yields -1 needed and 0 available, which is not impossible.
            return new Budget(-1, 0, null);
        }
        Map<HexCoord, CellView> cells = view.cells();

        // Collect anchors and the total blank budget (FREE cells the solve has to fill).
        List<HexCoord> anchors = new ArrayList<>();
        int blanks = 0;
        for (Map.Entry<HexCoord, CellView> e : cells.entrySet()) {
            CellView c = e.getValue();
            // Null cell entries are skipped, so they count neither as anchors nor as blanks.
            if (c == null) {
                continue;
            }
            if (c.kind() == CellView.Kind.ANCHOR) {
                anchors.add(e.getKey());
            } else if (c.kind() == CellView.Kind.FREE) {
                blanks++;
            }
        }
        // With zero or one anchor there is nothing to connect.
        if (anchors.size() <= 1) {
            return new Budget(-1, blanks, null); // nothing to budget
        }

        // Anchors already joined from the start: anything already connected costs 0 blanks.
        List<List<HexCoord>> groups = geometry != null
                ? anchorGroupsFromGeometry(geometry, anchors)
                : groupAnchorsByAdjacency(anchors);
        if (groups.size() <= 1) {
            return new Budget(0, blanks, null); // already one connected island -> free
        }

        // Hardest pair = the inter-group pair with the largest cheapest-path blank count.
        int worst = 0;
        // worst starts at 0, so pairs already linked through ANCHOR/FIXED cells alone never become
        // the hardest pair. If every pair costs 0, the result is (0, blanks, null).
        Pair worstPair = null;
        for (int i = 0; i < groups.size(); i++) {
            for (int j = i + 1; j < groups.size(); j++) {
                int cost = minBlanksBetween(groups.get(i), groups.get(j), cells);
                if (cost > worst) {
                    worst = cost;
                    // Each group is represented by its first cell, so the pair names the hardest
                    // groups rather than the exact endpoints.
                    worstPair = new Pair(groups.get(i).get(0), groups.get(j).get(0), cost);
                }
            }
        }
        return new Budget(worst, blanks, worstPair);
    }

    private static List<List<HexCoord>> anchorGroupsFromGeometry(NoteGeometry geometry, List<HexCoord> anchors) {
        Set<HexCoord> anchorSet = new HashSet<>(anchors);
        List<List<HexCoord>> groups = new ArrayList<>();
        // Components holding no anchor are dropped, and anchors outside every component are not
        // grouped here.
        for (Set<HexCoord> comp : geometry.components()) {
            List<HexCoord> withAnchors = new ArrayList<>();
            for (HexCoord h : comp) {
                if (anchorSet.contains(h)) {
                    withAnchors.add(h);
                }
            }
            if (!withAnchors.isEmpty()) {
                groups.add(withAnchors);
            }
        }
        // If no component contains an anchor, grouping falls back to plain adjacency among
        // anchors.
        if (groups.isEmpty()) {
            return groupAnchorsByAdjacency(anchors);
        }
        return groups;
    }

    /** Fallback when no geometry: put adjacent anchors in one group (flood-connected islands). */
    private static List<List<HexCoord>> groupAnchorsByAdjacency(List<HexCoord> anchors) {
        Set<HexCoord> anchorSet = new HashSet<>(anchors);
        List<List<HexCoord>> groups = new ArrayList<>();
        Set<HexCoord> seen = new HashSet<>();
        // Breadth-first flood over the six neighbours. Cells are marked seen on enqueue, so no
        // anchor lands in two groups.
        for (HexCoord a : anchors) {
            if (seen.contains(a)) {
                continue;
            }
            List<HexCoord> group = new ArrayList<>();
            ArrayDeque<HexCoord> queue = new ArrayDeque<>();
            queue.add(a);
            seen.add(a);
            while (!queue.isEmpty()) {
                HexCoord cur = queue.removeFirst();
                group.add(cur);
                for (int d = 0; d < 6; d++) {
                    HexCoord nb = cur.neighbor(d);
                    if (anchorSet.contains(nb) && !seen.contains(nb)) {
                        seen.add(nb);
                        queue.addLast(nb);
                    }
                }
            }
            groups.add(group);
        }
        return groups;
    }

    /** Dijkstra: fewest FREE cells that must be filled to link any anchor in {@code from} to any in {@code to}. */
    private static int minBlanksBetween(List<HexCoord> from, List<HexCoord> to, Map<HexCoord, CellView> cells) {
        Set<HexCoord> targets = new HashSet<>(to);
        Map<HexCoord, Integer> dist = new HashMap<>();
        PriorityQueue<Step> pq = new PriorityQueue<>(Comparator.comparingInt(Step::cost));
        Set<HexCoord> done = new HashSet<>();
        // Multi-source search: every anchor of the source group starts at cost 0, so the result is
        // the cheapest link from any of them.
        for (HexCoord start : from) {
            dist.put(start, 0);
            pq.add(new Step(start, 0));
        }
        while (!pq.isEmpty()) {
            Step cur = pq.poll();
            // Stale queue entries for an already settled cell are skipped. Zero-cost steps keep
            // Dijkstra valid because no cost is negative.
            if (!done.add(cur.hex())) {
                continue;
            }
            // The first target polled is the cheapest. Entering the target anchor itself costs 0,
            // so a path FREE, FIXED, FREE costs 2.
            if (targets.contains(cur.hex())) {
                return cur.cost();
            }
            for (int d = 0; d < 6; d++) {
                HexCoord nb = cur.hex().neighbor(d);
                if (done.contains(nb)) {
                    continue;
                }
                int stepCost = stepCost(nb, cells);
                if (stepCost == Integer.MAX_VALUE) {
                    continue;
                }
                int nd = cur.cost() + stepCost;
                Integer old = dist.get(nb);
                if (old == null || nd < old) {
                    dist.put(nb, nd);
                    pq.add(new Step(nb, nd));
                }
            }
        }
        // Reached only when no target can be reached. This value then takes part in the max like
        // any other cost.
        return UNREACHABLE;
    }

    private static int stepCost(HexCoord h, Map<HexCoord, CellView> cells) {
        CellView c = cells.get(h);
        // Cells absent from the map are impassable, so the search never leaves the cells the map
        // holds.
        if (c == null) {
            return Integer.MAX_VALUE;
        }
        return switch (c.kind()) {
            case FREE -> 1;
            case ANCHOR, FIXED -> 0;
            case BLOCKED, OUT_OF_BOARD -> Integer.MAX_VALUE;
        };
    }

    private static final int BLOCKED = Integer.MAX_VALUE;
    private static final int UNREACHABLE = 0x1FFFFFFF;

    private record Step(HexCoord hex, int cost) {
    }
}
