package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.HexCoord;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Independent correctness check of a solved placement.
 * <p>Verifies that:
 * <ul>
 *   <li>all anchors are reachable from one another through mutually-related
 *       aspects (treating the placement as an edge set);</li>
 *   <li>placements only ever touch blanks and carry known aspect ids.</li>
 * </ul>
 */
public final class PlacementValidator {

    private PlacementValidator() {}

    /**
     * Checks whether {@code placements} completes the note.
     *
     * @param ctx        solve context supplying geometry and costs
     * @param placements proposed hex-to-aspect-tag assignments, independent of search state
     * @return {@code true} only when all structural and connectivity checks pass
     */
    public static boolean isValid(SolverContext ctx, Map<HexCoord, String> placements) {
        if (ctx == null || !ctx.valid()) return false;
        NoteGeometry g = ctx.geometry();
        AspectCosts costs = ctx.costs();

        List<HexCoord> anchors = g.anchors();
        // Fewer than two anchors leaves nothing to link, so such a note can never count as
        // completed.
        if (anchors.size() < 2) return false;

        // Full aspect map: structural fixed tags plus the proposed placements.
        Map<HexCoord, String> aspectAt = new HashMap<>(g.fixedAspect());
        // A single null, non-blank or unknown entry rejects the whole placement. Valid entries are
        // layered over the fixed tags.
        for (Map.Entry<HexCoord, String> e : placements.entrySet()) {
            HexCoord h = e.getKey();
            String tag = e.getValue();
            if (tag == null || h == null) return false;
            if (!g.blanks().contains(h)) return false;          // touches non-blank
            Integer aid = costs.idOf(tag);
            if (aid == null || aid < 0) return false;           // unknown aspect
            aspectAt.put(h, tag);
        }

        // Connectivity: BFS through mutually-related aspects from anchor 0.
        Set<HexCoord> seen = new HashSet<>();
        ArrayDeque<HexCoord> queue = new ArrayDeque<>();
        HexCoord start = anchors.get(0);
        seen.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            HexCoord cur = queue.removeFirst();
            String curAspect = aspectAt.get(cur);
            // A cell with no aspect has no edges. If the start anchor has none, only it is seen,
            // and any second anchor makes the check fail.
            if (curAspect == null) continue;
            for (int d = 0; d < 6; d++) {
                HexCoord nb = cur.neighbor(d);
                // A neighbour is marked seen only once a related edge reaches it. An unrelated
                // neighbour can still be reached later from another cell.
                if (seen.contains(nb)) continue;
                String nbAspect = aspectAt.get(nb);
                if (nbAspect == null) continue;
                if (costs.catalog().areRelatedByTag(curAspect, nbAspect)) {
                    seen.add(nb);
                    queue.add(nb);
                }
            }
        }
        for (HexCoord a : anchors) {
            if (!seen.contains(a)) return false;                // an anchor is not linked
        }
        return true;
    }

    /**
     * Keeps the candidate result only when it succeeded and its placements
     * pass {@link #isValid}; otherwise returns the fallback.
     */
    public static SolveStrategy.Result keepIfValid(
            SolverContext ctx,
            SolveStrategy.Result candidate,
            SolveStrategy.Result fallback) {
        // Only the candidate is validated. The fallback is returned as given, even if it is null
        // or failed.
        if (candidate != null && candidate.success() && isValid(ctx, candidate.placements())) {
            return candidate;
        }
        return fallback;
    }
}
