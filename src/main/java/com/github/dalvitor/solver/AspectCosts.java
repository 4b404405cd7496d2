package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.Aspect;
import com.github.dalvitor.solver.domain.CatalogView;
import com.github.dalvitor.solver.domain.KnowledgeView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-aspect minimum synthesis cost (in crafted notes), computed by memoized recursion:
 * an aspect with a positive pool costs 1; a synthesizable aspect costs 1 plus the costs of
 * its two components; anything else is unreachable (INF).
 */
public final class AspectCosts {
    /**
     * INF is finite so sums of costs never become infinity or NaN. Reachability tests compare
     * against INF*0.5, so sums near INF still count as unreachable.
     */
    public static final double INF = 1e12;
    /** Epsilon for treating a cost as exactly zero. */
    public static final double EPS = 1e-9;

    private final List<Aspect> aspects;
    private final Map<String, Integer> aspectId;
    private final CatalogView catalog;
    private final KnowledgeView knowledge;
    /** Minimum synthesis cost per aspect, indexed by id. */
    private final double[] unitCost;
    private final Map<String, Double> memo = new HashMap<>();

    public AspectCosts(List<Aspect> aspects, CatalogView catalog, KnowledgeView knowledge) {
        this.aspects = aspects;
        this.catalog = catalog;
        this.knowledge = knowledge;
        this.aspectId = new HashMap<>();
        for (int i = 0; i < aspects.size(); i++) {
            aspectId.put(aspects.get(i).tag(), i);
        }
        // Every cost reads 0 until compute() runs.
        this.unitCost = new double[aspects.size()];
    }

    /** Compute the per-unit cost table. Cyclic recipes resolve to INF (explicit cycle guard). */
    public void compute() {
        for (int i = 0; i < aspects.size(); i++) {
            // Each root starts a fresh recursion path, while the memo is shared across roots.
            unitCost[i] = costById(i, new HashSet<>());
        }
    }

    /** Smallest unit cost over all aspects; INF when there is none below it. */
    public double minimumReachableCost() {
        double best = INF;
        // An empty aspect list yields INF.
        for (double c : unitCost) if (c < best) best = c;
        return best;
    }

    /**
     * Minimum crafted-note cost for one unit of the given aspect.
     * 1.0 for aspects with a positive pool, INF when unreachable.
     */
    public double unitCost(int aspectId) {
        return unitCost[aspectId];
    }

    /** Raw cost table (including INF). */
    public double[] unitCosts() {
        // This is the live array, not a copy; writes to it change the table.
        return unitCost;
    }

    public boolean isReachable(int aspectId) {
        return unitCost[aspectId] < INF * 0.5;
    }

    public int idOf(String tag) {
        Integer id = aspectId.get(tag);
        return id == null ? -1 : id;
    }

    public Aspect aspect(int id) {
        return aspects.get(id);
    }

    public List<Aspect> aspects() {
        return aspects;
    }

    public Map<String, Integer> aspectId() {
        return aspectId;
    }

    public CatalogView catalog() {
        return catalog;
    }

    public KnowledgeView knowledge() {
        return knowledge;
    }

    private double costById(int id, Set<String> visiting) {
        String tag = aspects.get(id).tag();
        Double cached = memo.get(tag);
        if (cached != null) {
            return cached;
        }
        // A tag already on the current recursion path is a cycle, and that branch costs INF.
        if (!visiting.add(tag)) {
            return INF;
        }
        Aspect a = aspects.get(id);
        double result;
        // A positive pool costs 1 even when a recipe exists.
        if (knowledge.pool(a) > 0) {
            result = 1.0;
        } else if (a.primal()) {
            result = INF;
        } else {
            List<String> c = a.components();
            if (!a.canSynthesize()) {
                result = INF;
            } else {
                // Synthesizable aspects are assumed to list at least two components; only the
                // first two are costed.
                double x = costByTag(c.get(0), visiting);
                double y = costByTag(c.get(1), visiting);
                // Example: two components with cost 1 each give 1 + 1 + 1 = 3.
                result = (x >= INF * 0.5 || y >= INF * 0.5) ? INF : 1.0 + x + y;
            }
        }
        // The tag leaves the path before it is memoized, so sibling branches reuse the cached
        // value instead of seeing a cycle.
        visiting.remove(tag);
        memo.put(tag, result);
        return result;
    }

    private double costByTag(String tag, Set<String> visiting) {
        Double cached = memo.get(tag);
        if (cached != null) {
            return cached;
        }
        Integer id = aspectId.get(tag);
        if (id == null) {
            // Tags missing from the aspect list are memoized as unreachable.
            memo.put(tag, INF);
            return INF;
        }
        return costById(id, visiting);
    }
}
