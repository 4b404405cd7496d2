package com.github.dalvitor.service;

import com.github.dalvitor.ResearchSolver;
import com.github.dalvitor.solver.NoteGeometry;
import com.github.dalvitor.solver.domain.HexCoord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts a final solution placement map into an ordered trace. The order is derived from
 * the finished placements by a breadth-first layer expansion out from the anchors, then by
 * q and r within a layer.
 */
public final class TraceRecorder {
    private TraceRecorder() {
    }

    public record TraceStep(int index, int q, int r, String tag, int layer, int anchor) {
    }

    /** Crafted placements from a solver step list (covering cell -> aspect tag). */
    public static Map<HexCoord, String> fromSteps(List<ResearchSolver.Step> steps) {
        Map<HexCoord, String> out = new LinkedHashMap<>();
        if (steps == null) {
            return out;
        }
        for (ResearchSolver.Step s : steps) {
            if (s.type() == ResearchSolver.Type.PLACE) {
                // Only the first PLACE step for a cell is kept; later steps at the same cell are
                // ignored. The linked map keeps first-placement order.
                out.putIfAbsent(new HexCoord(s.q(), s.r()), s.a());
            }
        }
        return out;
    }

    /**
     * Build the trace. Crafted cells only (anchors are never traced).
     * Each step carries the BFS layer (1 = adjacent to an anchor) and the index of the anchor
     * component it touches (-1 when none), and at most {@code maxSteps} (at least 1) steps are returned.
     */
    public static List<TraceStep> record(Map<HexCoord, String> placements, NoteGeometry geometry, int maxSteps) {
        // A null geometry means no anchors. Every crafted cell then lands in layer 1 with anchor
        // index -1.
        Set<HexCoord> anchors = geometry == null ? Set.of() : new HashSet<>(geometry.anchors());
        return record(placements, anchors, maxSteps);
    }

    /** Anchor-set overload. */
    public static List<TraceStep> record(Map<HexCoord, String> placements, Set<HexCoord> anchors, int maxSteps) {
        List<TraceStep> out = new ArrayList<>();
        if (placements == null || placements.isEmpty()) {
            return out;
        }
        Set<HexCoord> anchorSet = anchors == null ? Set.of() : anchors;
        List<HexCoord> cells = new ArrayList<>();
        for (HexCoord h : placements.keySet()) {
            // Anchor cells present in the placements are dropped, so anchors never appear in the
            // trace.
            if (!anchorSet.contains(h)) {
                cells.add(h);
            }
        }
        if (cells.isEmpty()) {
            return out;
        }
        Map<HexCoord, Integer> layer = layerize(cells, anchorSet);
        Map<HexCoord, Integer> anchorGroup = assignAnchorGroups(cells, anchorSet);
        // The order is layer, then q, then r. The keys are unique, so the order is total and never
        // depends on the placement map's iteration order.
        cells.sort((a, b) -> {
            int la = layer.getOrDefault(a, Integer.MAX_VALUE);
            int lb = layer.getOrDefault(b, Integer.MAX_VALUE);
            if (la != lb) {
                return Integer.compare(la, lb);
            }
            int qa = a.q();
            int qb = b.q();
            if (qa != qb) {
                return Integer.compare(qa, qb);
            }
            return Integer.compare(a.r(), b.r());
        });
        // A maxSteps of zero or less still yields one step.
        int limit = Math.max(1, maxSteps);
        for (int i = 0; i < cells.size() && out.size() < limit; i++) {
            HexCoord h = cells.get(i);
            // The index is the position in the returned list, starting at 0.
            out.add(new TraceStep(out.size(), h.q(), h.r(), placements.get(h), layer.getOrDefault(h, 0),
                    anchorGroup.getOrDefault(h, -1)));
        }
        return out;
    }

    /** BFS layer of each crafted cell measured from the anchor set (1 = adjacent to an anchor). */
    private static Map<HexCoord, Integer> layerize(List<HexCoord> cells, Set<HexCoord> anchors) {
        Map<HexCoord, Integer> layer = new HashMap<>();
        Set<HexCoord> remaining = new HashSet<>(cells);
        Set<HexCoord> frontier = new HashSet<>(anchors);
        int current = 0;
        int guard = 0;
        // At most 4096 expansion rounds run. Cells still unreached after that go into the final
        // layer below.
        while (!remaining.isEmpty() && !frontier.isEmpty() && guard++ < 4096) {
            Set<HexCoord> next = new HashSet<>();
            for (HexCoord h : frontier) {
                for (int d = 0; d < 6; d++) {
                    HexCoord nb = h.neighbor(d);
                    // remove() both tests and marks a cell as visited, so each cell gets its
                    // smallest layer exactly once.
                    if (remaining.remove(nb)) {
                        layer.put(nb, current + 1);
                        next.add(nb);
                    }
                }
            }
            // No new cells were reached, so the remaining cells are cut off from every anchor.
            if (next.isEmpty()) {
                break;
            }
            frontier = next;
            current++;
        }
        // Cells not reached from any anchor go into one final layer.
        if (!remaining.isEmpty()) {
            // If layers 1 and 2 were filled, current is 2, so unreached cells get layer 3. With no
            // anchors this layer is 1.
            int last = current + 1;
            for (HexCoord h : remaining) {
                layer.put(h, last);
            }
        }
        return layer;
    }

    /** Index of the anchor component each crafted cell touches. */
    private static Map<HexCoord, Integer> assignAnchorGroups(List<HexCoord> cells, Set<HexCoord> anchors) {
        Map<HexCoord, Integer> group = new HashMap<>();
        List<Set<HexCoord>> components = new ArrayList<>();
        for (Set<HexCoord> comp : anchorComponents(cells, anchors)) {
            components.add(comp);
        }
        int gi = 0;
        for (Set<HexCoord> comp : components) {
            Set<HexCoord> members = new HashSet<>(comp);
            for (HexCoord h : cells) {
                for (int d = 0; d < 6; d++) {
                    if (members.contains(h.neighbor(d))) {
                        // A cell touching several components is overwritten by each, so the
                        // highest component index wins. The break only ends the direction scan for
                        // this component.
                        group.put(h, gi);
                        break;
                    }
                }
            }
            gi++;
        }
        return group;
    }

    private static List<Set<HexCoord>> anchorComponents(List<HexCoord> cells, Set<HexCoord> anchors) {
        // Components are formed over the anchors themselves so far-apart anchor islands stay separate.
        List<Set<HexCoord>> comps = new ArrayList<>();
        Set<HexCoord> remaining = new HashSet<>(anchors);
        while (!remaining.isEmpty()) {
            // The seed comes from HashSet iteration, so component indices follow hash order, not
            // board position.
            HexCoord seed = remaining.iterator().next();
            Set<HexCoord> comp = new HashSet<>();
            List<HexCoord> queue = new ArrayList<>();
            queue.add(seed);
            comp.add(seed);
            remaining.remove(seed);
            // This is a breadth-first walk over an index-advanced list. Anchors are linked only
            // through adjacent anchors, never through crafted cells.
            for (int i = 0; i < queue.size(); i++) {
                HexCoord cur = queue.get(i);
                for (int d = 0; d < 6; d++) {
                    HexCoord nb = cur.neighbor(d);
                    if (remaining.remove(nb)) {
                        comp.add(nb);
                        queue.add(nb);
                    }
                }
            }
            comps.add(comp);
        }
        return comps;
    }
}
