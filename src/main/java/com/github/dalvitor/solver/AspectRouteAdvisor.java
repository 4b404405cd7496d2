/*
 * Works out what is missing when the required aspect counts are compared with the held pool, and
 * returns three views of it in one Analysis. analyze first checks each requirement on its own
 * against its raw pool. That pass records a Gap for each shortfall, plus a Route for the deficit
 * when the aspect has exactly two components. A second pass expands every requirement through its
 * recipes. It uses one shared stock map, so a pooled unit is consumed at most once across all
 * requirements. The units left uncovered become leaves, and totalMissing is the sum of those leaf
 * counts, not of the top-level deficits.
 */
package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.Aspect;
import com.github.dalvitor.solver.domain.CatalogView;
import com.github.dalvitor.solver.domain.KnowledgeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read-only gap analysis of required aspects against the held pool: the top-level gaps,
 * the direct recipe for each synthesizable gap, and the leaf shortfall left after expanding
 * the requirements through their recipes.
 */
public final class AspectRouteAdvisor {
    /**
     * Recursion below this depth stops, and the remaining count is recorded as a leaf as it
     * stands.
     */
    public static final int MAX_DEPTH = 16;

    private AspectRouteAdvisor() {
    }

    public record Gap(String tag, int needed, int have, boolean synthesizable, List<String> components) {
        public Gap {
            // A null component list becomes empty, and any other list is copied so the record
            // cannot change afterwards.
            components = components == null ? List.of() : List.copyOf(components);
        }

        public int deficit() {
            // Clamped at zero, so needed 3 with have 5 gives 0 rather than -2.
            return Math.max(0, needed - have);
        }
    }

    public record Route(String target, String a, String b, int count) {
        public String describe() {
            // count is the top-level deficit, and each unit of target takes one a and one b.
            return a + " + " + b + " → " + target + " x" + count;
        }
    }

    public record Analysis(List<Gap> gaps, List<Route> routes, Map<String, Integer> leafShortfall,
                           int totalMissing) {
        public Analysis {
            gaps = gaps == null ? List.of() : List.copyOf(gaps);
            routes = routes == null ? List.of() : List.copyOf(routes);
            // Map.copyOf does not keep insertion order, so leafShortfall iterates in an
            // unspecified order even though analyze builds it in a LinkedHashMap.
            leafShortfall = leafShortfall == null ? Map.of() : Map.copyOf(leafShortfall);
        }

        public boolean hasGaps() {
            // This follows the leaf shortfall, so it can be false while gaps is non-empty: that
            // happens when the pool covers every component of a gap.
            return totalMissing > 0;
        }

        public boolean hasSynthesizableGap() {
            for (Gap g : gaps) {
                if (g.synthesizable()) {
                    return true;
                }
            }
            return false;
        }

        /** The leaf shortfall left after expanding the requirements through their recipes. */
        public String describeShortfall() {
            StringBuilder sb = new StringBuilder();
            // Entries come out in the order of the copied map, which is unspecified.
            for (Map.Entry<String, Integer> e : leafShortfall.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(e.getKey()).append(" x").append(e.getValue());
            }
            return sb.toString();
        }

        /** The top-level gaps with their deficits. */
        public String describeTopLevel() {
            StringBuilder sb = new StringBuilder();
            for (Gap g : gaps) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(g.tag()).append(" x").append(g.deficit());
            }
            return sb.toString();
        }
    }

    public static Analysis analyze(Map<String, Integer> required, CatalogView catalog,
                                   KnowledgeView knowledge) {
        List<Gap> gaps = new ArrayList<>();
        List<Route> routes = new ArrayList<>();
        Map<String, Integer> leaves = new LinkedHashMap<>();
        // With no requirements or no catalog there is nothing to compare, so an empty analysis
        // with zero missing is returned.
        if (required == null || required.isEmpty() || catalog == null) {
            return new Analysis(List.of(), List.of(), Map.of(), 0);
        }

        for (Map.Entry<String, Integer> e : required.entrySet()) {
            String tag = e.getKey();
            // A null count counts as zero, and the requirement is then skipped by the check below.
            int count = e.getValue() == null ? 0 : e.getValue();
            if (tag == null || count <= 0) {
                continue;
            }
            // This check uses each tag's full pool and ignores what other requirements will draw
            // from it in the expansion pass.
            int have = safePool(knowledge, catalog, tag);
            if (count > have) {
                Aspect a = catalog.find(tag).orElse(null);
                boolean synth = a != null && a.canSynthesize();
                List<String> comps = synth ? a.components() : List.of();
                gaps.add(new Gap(tag, count, have, synth, comps));
                // A Route is only built when the recipe has exactly two components, because it
                // names just a and b.
                if (synth && comps.size() == 2) {
                    routes.add(new Route(tag, comps.get(0), comps.get(1), count - have));
                }
            }
        }

        // Shared by every top-level expansion, so a pool drawn down by one requirement stays
        // reduced for the next.
        Map<String, Integer> stock = new HashMap<>();
        for (Map.Entry<String, Integer> e : required.entrySet()) {
            String tag = e.getKey();
            int count = e.getValue() == null ? 0 : e.getValue();
            if (tag == null || count <= 0) {
                continue;
            }
            // Each requirement starts at depth 0 with a fresh visiting set, so the cycle guard
            // only looks at one requirement's own recipe path.
            expand(tag, count, stock, leaves, new HashSet<>(), 0, catalog, knowledge);
        }

        int total = 0;
        for (int v : leaves.values()) {
            total += v;
        }
        return new Analysis(List.copyOf(gaps), List.copyOf(routes), Map.copyOf(leaves), total);
    }

    /**
     * Returns the number of leaf units this call added. Example: need 3 of X with 1 held, where X
     * comes from A and B, A has 2 held and B is primal with none. X uses 1 and leaves a deficit of
     * 2. A covers both, and B adds a leaf of 2, so the call returns 2.
     */
    private static int expand(String tag, int count, Map<String, Integer> stock,
                              Map<String, Integer> leaves, Set<String> visiting, int depth,
                              CatalogView catalog, KnowledgeView knowledge) {
        if (count <= 0 || tag == null) {
            return 0;
        }
        if (depth > MAX_DEPTH) {
            leaves.merge(tag, count, Integer::sum);
            return count;
        }
        // The pool is read on first touch, and later calls see the stock already reduced.
        int avail = stock.computeIfAbsent(tag, t -> safePool(knowledge, catalog, t));
        int use = Math.min(avail, count);
        stock.put(tag, avail - use);
        int deficit = count - use;
        if (deficit == 0) {
            return 0;
        }
        Aspect a = catalog.find(tag).orElse(null);
        // Unknown, primal or non-synthesizable aspects cannot be broken down further, so the whole
        // deficit becomes a leaf.
        if (a == null || a.primal() || !a.canSynthesize()) {
            leaves.merge(tag, deficit, Integer::sum);
            return deficit;
        }
        // Cycle guard: never expand an aspect through itself; treat as a missing leaf.
        if (!visiting.add(tag)) {
            leaves.merge(tag, deficit, Integer::sum);
            return deficit;
        }
        // The finally removes the tag again, so sibling branches can still expand the same aspect,
        // while the tag stays blocked along its own path.
        try {
            List<String> comps = a.components();
            int missing = 0;
            // Each unit of the target needs one of each component, so both components are asked
            // for the full deficit.
            missing += expand(comps.get(0), deficit, stock, leaves, visiting, depth + 1, catalog, knowledge);
            missing += expand(comps.get(1), deficit, stock, leaves, visiting, depth + 1, catalog, knowledge);
            return missing;
        } finally {
            visiting.remove(tag);
        }
    }

    /**
     * A missing knowledge or catalog, or a RuntimeException from the lookup, counts as nothing
     * held.
     */
    private static int safePool(KnowledgeView knowledge, CatalogView catalog, String tag) {
        if (knowledge == null || catalog == null) {
            return 0;
        }
        try {
            return knowledge.poolByTag(tag);
        } catch (RuntimeException ignored) {
            return 0;
        }
    }
}
