package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.Aspect;
import com.github.dalvitor.solver.domain.CatalogView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pre-flight legality / preparedness check, run BEFORE any solve is attempted.
 *
 * <p>It answers one question with a {@link Verdict}:
 * <ul>
 *   <li>{@link Verdict#OK}      — anchors span multiple components, the span
 *       is not provably too wide, and no required aspect has an unresolved
 *       shortfall. Proceed.
 *   <li>{@link Verdict#ADVISED} — not impossible, but the caller should read the
 *       {@linkplain AspectRouteAdvisor.Analysis synthesis advice} first (e.g.
 *       required aspects are reachable only via combination), or there was no
 *       context to check.
 *   <li>{@link Verdict#BLOCKED} — provably unsolvable without change (too few
 *       anchors, anchors already fully connected, span too wide, or a missing
 *       aspect that cannot be synthesised).
 * </ul>
 *
 * <p>Diagnosis is delegated to {@link AspectRouteAdvisor} (combination) and
 * {@link ConnectivityBudget} (hard wiring) — this class composes them into
 * a single user-facing verdict plus a localisation {@code advice} key.
 */
public final class PreFlightCheck {

    private PreFlightCheck() {
    }

    /** Overall judgement. */
    public enum Verdict { OK, ADVISED, BLOCKED }

    /**
     * Result of {@link #check}. {@code advice} is a localisation key describing
     * what the user should do (never a bare tag); {@code board} is the geometry
     * summary; {@code analysis} may be {@code null} when no required aspects
     * were declared.
     */
    public record Report(Verdict verdict, List<String> reasons, String advice,
                         NoteStats.Board board, AspectRouteAdvisor.Analysis analysis) {
        public Report {
            // Null becomes an empty list, and the copy keeps the report unaffected by later
            // changes to the caller's list.
            reasons = reasons == null ? List.of() : List.copyOf(reasons);
        }

        public boolean ok() { return verdict == Verdict.OK; }
        public boolean blocked() { return verdict == Verdict.BLOCKED; }
        /** Whether synthesis advice should be surfaced to the user. */
        public boolean needsAdvice() { return verdict != Verdict.OK; }
    }

    /**
     * Runs every check and returns a verdict.
     *
     * @param geometry           available-space model (anchors / blanks / topology).
     * @param costs              cost model supplying the aspect catalog and knowledge.
     * @param requiredAspectTags the aspects the solve intends to produce (by tag);
     *                           empty for a hard-connectivity-only run.
     */
    public static Report check(NoteGeometry geometry, AspectCosts costs,
                               Set<String> requiredAspectTags) {
        List<String> reasons = new ArrayList<>();
        NoteStats.Board board = NoteStats.EMPTY;
        if (geometry == null || costs == null) {
            // Without geometry and costs there is nothing to check.
            return new Report(Verdict.ADVISED, List.of("dalvitor.preflight.no_context"),
                    "dalvitor.preflight.advice_generic", board, null);
        }
        NoteGeometry g = geometry;
        board = new NoteStats.Board(g.anchors().size(), g.blanks().size(),
                g.fixedAspect().size(), g.negativeAspect().size(),
                g.anchorComponentCount());

        // 1. Need at least two anchors to fill a wire at all.
        int anchors = g.anchors().size();
        // The checks run in a fixed order and each block returns at once. A blocked report from
        // steps 1 to 3 therefore carries exactly one reason and no analysis.
        if (anchors < 2) {
            reasons.add("dalvitor.preflight.too_few_anchors");
            return new Report(Verdict.BLOCKED, List.copyOf(reasons),
                    "dalvitor.preflight.advice_anchors", board, null);
        }

        // 2. Anchors already in one component = nothing to link.
        int components = g.anchorComponentCount();
        // A count of zero is also treated as already linked.
        if (components <= 1) {
            reasons.add("dalvitor.preflight.already_linked");
            return new Report(Verdict.BLOCKED, List.copyOf(reasons),
                    "dalvitor.preflight.advice_already_linked", board, null);
        }

        // 3. Fail-fast envelope (pure geometry).
        ConnectivityBudget.Budget budget = ConnectivityBudget.of(g, null);
        if (budget.impossible()) {
            reasons.add("dalvitor.preflight.span_too_wide");
            return new Report(Verdict.BLOCKED, List.copyOf(reasons),
                    "dalvitor.preflight.advice_span", board, null);
        }

        // 4. Combination analysis (only when the caller declared required aspects).
        AspectRouteAdvisor.Analysis analysis = null;
        // A null or empty set skips the analysis, so the verdict stays OK unless an earlier step
        // blocked.
        if (requiredAspectTags != null && !requiredAspectTags.isEmpty()) {
            Map<String, Integer> need = new LinkedHashMap<>();
            // The input is a set, so every tag counts once. Null and empty tags are dropped, which
            // can leave an empty map that is still analysed.
            for (String t : requiredAspectTags) {
                if (t != null && !t.isEmpty()) need.merge(t, 1, Integer::sum);
            }
            analysis = AspectRouteAdvisor.analyze(
                    need, costs.catalog(), costs.knowledge());
        }

        Verdict verdict = Verdict.OK;
        String advice = "dalvitor.preflight.advice_generic";
        // Any top-level gap changes the verdict: to ADVISED when every gap can be synthesised,
        // else BLOCKED. hasGaps() counts only the leaf shortfall, so the gap list is read.
        if (analysis != null && !analysis.gaps().isEmpty()) {
            // Block when any gap cannot be synthesised; otherwise only advise.
            boolean allSynthesizable = true;
            // One gap that cannot be synthesised is enough to block.
            for (AspectRouteAdvisor.Gap gap : analysis.gaps()) {
                if (!gap.synthesizable()) {
                    allSynthesizable = false;
                    break;
                }
            }
            if (!allSynthesizable) {
                reasons.add("dalvitor.preflight.missing_primal");
                verdict = Verdict.BLOCKED;
                advice = "dalvitor.preflight.advice_missing_primal";
            } else {
                reasons.add("dalvitor.preflight.needs_synthesis");
                verdict = Verdict.ADVISED;
                advice = "dalvitor.preflight.advice_synthesis";
            }
        }
        return new Report(verdict, List.copyOf(reasons), advice, board, analysis);
    }

    /**
     * The length of the combination chain needed to reach {@code tag} from
     * primal aspects. Primal, unknown or non-synthesisable aspects count 0.
     *
     * <p>At each level the search descends into the component with the larger
     * depth (the first one on ties). Depth is capped at 16 and already-visited
     * tags stop the walk, guarding against cycles.
     */
    public static int routeDepth(CatalogView catalog, String tag) {
        if (catalog == null || tag == null) return 0;
        int depth = 0;
        String cur = tag;
        Set<String> visited = new HashSet<>();
        // The visited set belongs to this call only. Each recursive call starts its own.
        while (depth < 16 && visited.add(cur)) {
            Aspect a = catalog.find(cur).orElse(null);
            // Example: X = A+B, A primal, B = C+D with C and D primal. B scores 1 and A scores 0,
            // so the walk moves to B. B adds one more step, so X returns 2.
            if (a == null || a.primal() || !a.canSynthesize()) break;
            List<String> comps = a.components();
            // An aspect with fewer than two components ends the walk without adding a step.
            if (comps.size() < 2) break;
            // One more operation, then descend into the deeper piece.
            depth++;
            int d0 = routeDepth(catalog, comps.get(0));
            int d1 = routeDepth(catalog, comps.get(1));
            // Ties keep the first component.
            cur = d0 >= d1 ? comps.get(0) : comps.get(1);
        }
        return depth;
    }

    /**
     * Builds a {@link Report} from a pre-computed analysis WITHOUT re-running
     * the connectivity checks.
     */
    public static Report reportOf(NoteGeometry geometry,
                                  AspectRouteAdvisor.Analysis analysis) {
        NoteStats.Board board = geometry == null ? NoteStats.EMPTY
                : new NoteStats.Board(geometry.anchors().size(), geometry.blanks().size(),
                geometry.fixedAspect().size(), geometry.negativeAspect().size(),
                geometry.anchorComponentCount());
        // Without an analysis the report is advisory with no reasons.
        if (analysis == null) {
            return new Report(Verdict.ADVISED, List.of(),
                    "dalvitor.preflight.advice_generic", board, null);
        }
        // This never yields OK. An empty leaf shortfall still gives ADVISED, unlike check, which
        // also requires gaps.
        Verdict verdict = analysis.leafShortfall().isEmpty()
                ? Verdict.ADVISED : Verdict.BLOCKED;
        String advice = analysis.leafShortfall().isEmpty()
                ? "dalvitor.preflight.advice_synthesis"
                : "dalvitor.preflight.advice_missing_primal";
        List<String> reasons = new ArrayList<>();
        if (analysis.leafShortfall().isEmpty()) {
            reasons.add("dalvitor.preflight.needs_synthesis");
        } else {
            reasons.add("dalvitor.preflight.missing_primal");
        }
        return new Report(verdict, List.copyOf(reasons), advice, board, analysis);
    }

    /**
     * Copies an already-computed {@link Report}, replacing only its analysis
     * and leaving verdict / reasons / advice / board untouched.
     */
    public static Report withAnalysis(Report pre,
                                      AspectRouteAdvisor.Analysis analysis) {
        if (pre == null) return null;
        // The verdict, reasons and advice are not recomputed from the new analysis, so they can
        // disagree with it.
        return new Report(pre.verdict(), pre.reasons(), pre.advice(), pre.board(), analysis);
    }
}
