/*
 * Command-line benchmark that generates random hex notes from a fixed seed. It runs every
 * SolveMode on each valid note with a per-mode time budget, then prints success rates, average
 * placements and timings. Per-mode counters and pairwise arrays are all updated inside one loop
 * over cases. Notes where every mode fails are rerun in ULTRA with a 60000 budget to split them
 * into solvable-with-more-time and unsolvable. The aspect set, catalog and knowledge are built in
 * this file from four primals and four two-primal compounds.
 */
package com.github.dalvitor.solver;

import com.github.dalvitor.config.SolveMode;
import com.github.dalvitor.solver.domain.Aspect;
import com.github.dalvitor.solver.domain.CatalogView;
import com.github.dalvitor.solver.domain.CellView;
import com.github.dalvitor.solver.domain.HexCoord;
import com.github.dalvitor.solver.domain.KnowledgeView;
import com.github.dalvitor.solver.domain.NoteView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

public final class SolverBenchmark {

    private SolverBenchmark() {}

    // Args: cases budgetScale difficulty(0=微型 1=简单 2=中等 3=困难)
    public static void main(String[] args) {
        // Missing arguments default to 200 cases, scale 1 and difficulty 0. A non-numeric argument
        // makes parseInt or parseLong throw and ends the run.
        int cases = args.length > 0 ? Integer.parseInt(args[0]) : 200;
        long budgetScale = args.length > 1 ? Long.parseLong(args[1]) : 1;
        int difficulty = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        System.out.println("DalviTor solver benchmark — " + cases + " cases, budget x" + budgetScale
                + ", difficulty " + difficulty + " (0=微型 1=简单 2=中等 3=困难)");
        System.out.println();

        List<Aspect> aspects = buildAspects();
        CatalogView catalog = new BenchCatalog(aspects);
        KnowledgeView knowledge = new BenchKnowledge(aspects);

        // Every counter array is indexed by the mode's position in SolveMode.values().
        SolveMode[] modes = SolveMode.values();
        int[] success = new int[modes.length];
        int[] failures = new int[modes.length];
        long[] totalPlaces = new long[modes.length];
        long[] totalMs = new long[modes.length];
        int[] bestWins = new int[modes.length];
        int solvableUnderBudget = 0;
        int unsolvable = 0;

        // Paired quality: only count cases where BOTH modes succeeded (fair placement comparison).
        int[][] paired = new int[modes.length][modes.length];
        long[][] pairedPlaces = new long[modes.length][modes.length];

        // The fixed seed makes the generated notes repeat across runs with the same arguments.
        long seed = 20261031L;
        Random rng = new Random(seed);
        int skipped = 0;

        for (int c = 0; c < cases; c++) {
            NoteView note = randomNote(rng, c, difficulty);
            SolverContext ctx = SolverContext.build(note, costCtx(aspects, catalog, knowledge));
            // Notes the context rejects are counted in skipped and left out of every rate below.
            if (!ctx.valid()) {
                skipped++;
                continue;
            }
            if (c % 10 == 0) {
                System.out.printf("  case %d/%d  anchors=%d blanks=%d%n",
                        c, cases, ctx.geometry().anchors().size(), ctx.geometry().blanks().size());
                System.out.flush();
            }
            SolveStrategy.Result[] results = new SolveStrategy.Result[modes.length];
            int best = Integer.MAX_VALUE;
            long bestPlaces = Long.MAX_VALUE;
            for (int m = 0; m < modes.length; m++) {
                long t0 = System.nanoTime();
                // Each mode gets the same context and seed 1. The budget comes from budgetFor both
                // here and in the overrun check below.
                SolveStrategy.Result r = ModeRunner.run(ctx, modes[m], SearchLimits.defaults(),
                        budgetFor(modes[m], budgetScale), 1L);
                long dt = (System.nanoTime() - t0) / 1_000_000L;
                results[m] = r;
                totalMs[m] += dt;
                long budget = budgetFor(modes[m], budgetScale);
                // Flags runs that took more than three times their budget, treating the budget as
                // milliseconds. For example, FLASH at scale 1 is flagged above 600 ms.
                if (dt > budget * 3) {
                    System.out.printf("  [OVERRUN] case=%d mode=%s took %dms (budget %dms)%n",
                            c, modes[m].name(), dt, budget);
                }
                if (r.success()) {
                    success[m]++;
                    long places = r.placements().size();
                    totalPlaces[m] += places;
                    // Strict less-than means ties keep the earlier mode, so the lowest index wins
                    // equal placement counts.
                    if (places < bestPlaces) {
                        bestPlaces = places;
                        best = m;
                    }
                } else {
                    failures[m]++;
                }
            }

            // best stays at Integer.MAX_VALUE only when no mode succeeded, so such cases award no
            // win.
            if (best < Integer.MAX_VALUE) {
                bestWins[best]++;
            }

            for (int m = 0; m < modes.length; m++) {
                for (int o = 0; o < modes.length; o++) {
                    if (m == o) continue;
                    if (results[m] != null && results[m].success()
                            && results[o] != null && results[o].success()) {
                        paired[m][o]++;
                        // Adds m minus o. For example, m with 5 placements and o with 7 adds -2,
                        // so negative sums favour m.
                        pairedPlaces[m][o] += (results[m].placements().size()
                                - results[o].placements().size());
                    }
                }
            }

            // Escalation analysis: when every mode fails, retry with a much larger budget.
            if (success[0] < cases || success[modes.length - 1] < cases) {
                boolean allFailed = true;
                for (int m = 0; m < modes.length; m++) {
                    if (results[m] != null && results[m].success()) { allFailed = false; break; }
                }
                // The oracle run uses ULTRA, a 60000 budget and a different seed, and happens only
                // on cases with no success.
                if (allFailed) {
                    SolveStrategy.Result oracle = ModeRunner.run(ctx, SolveMode.ULTRA, SearchLimits.defaults(),
                            60000L, 999331L);
                    if (oracle.success()) {
                        // Solvable if given enough time — mark as "solvable-with-more-budget"
                        solvableUnderBudget++;
                    } else {
                        unsolvable++;
                        System.out.printf("  [UNSOLVABLE] case %d (anchors=%d)%n",
                                c, ctx.geometry().anchors().size());
                    }
                }
            }
        }

        int validCases = cases - skipped;
        System.out.println("mode      success   rate     avgPlaces  avgMs");
        System.out.println("------------------------------------------------------------");
        for (int m = 0; m < modes.length; m++) {
            // Rate and average time divide by valid cases, but average placements divides by that
            // mode's own successes. A mode that solves only a few notes is therefore averaged over
            // those notes alone.
            double rate = validCases > 0 ? 100.0 * success[m] / validCases : 0.0;
            double avgPlaces = success[m] > 0 ? (double) totalPlaces[m] / success[m] : 0.0;
            double avgMs = validCases > 0 ? (double) totalMs[m] / validCases : 0.0;
            System.out.printf("%-9s %5d/%-4d %6.1f%%  %9.2f  %6.1f%n",
                    modes[m].name(), success[m], validCases, rate, avgPlaces, avgMs);
        }
        System.out.println();
        System.out.printf("valid cases: %d (skipped %d invalid)%n", validCases, skipped);
        System.out.println("failure analysis:");
        System.out.printf("  solvable with a much larger budget : %d%n", solvableUnderBudget);
        System.out.printf("  genuinely unsolvable               : %d%n", unsolvable);
        System.out.println();

        System.out.println("paired quality (vs each mode, only on cases BOTH solved)");
        System.out.println("  negative = fewer placements = better");
        for (int m = 0; m < modes.length; m++) {
            for (int o = 0; o < modes.length; o++) {
                if (m == o || paired[m][o] == 0) continue;
                double diff = (double) pairedPlaces[m][o] / paired[m][o];
                // Averages within 0.05 placements either way print as same.
                String verdict = diff < -0.05 ? "BETTER" : diff > 0.05 ? "worse" : "same";
                System.out.printf("  %-6s vs %-6s : %+7.2f placements  (%s, n=%d)%n",
                        modes[m].name(), modes[o].name(), diff, verdict, paired[m][o]);
            }
        }

        System.out.println();
        System.out.println("best-placement wins (fewest placements):");
        for (int m = 0; m < modes.length; m++) {
            System.out.printf("  %-9s %d%n", modes[m].name(), bestWins[m]);
        }
    }

    private static long budgetFor(SolveMode mode, long scale) {
        // Base budgets per mode. The scale divides them, with a floor of 20, and a scale of 0 or
        // less acts as 1. For example, MAX at scale 4 gives 750, and FLASH at scale 20 gives 20.
        long base = switch (mode) {
            case FLASH -> 200;
            case PRO -> 1000;
            case MAX -> 3000;
            case ULTRA -> 8000;
        };
        return Math.max(20, base / Math.max(1, scale));
    }

    private static NoteView randomNote(Random rng, int idx) {
        return randomNote(rng, idx, 0);
    }

    // 0=微型(3x3-5x5,2-3锚点) 1=简单(4x4-6x6,2-4锚点)
    // 2=中等(6x6-10x10,5-8锚点) 3=困难(9x9-13x13,9-14锚点)
    private static NoteView randomNote(Random rng, int idx, int difficulty) {
        // Sides run 3-5, 4-6, 6-10 and 9-13 cells for difficulties 0 to 3; any other value uses
        // the last range.
        int w, h;
        switch (difficulty) {
            case 0: w = 3 + rng.nextInt(3); h = 3 + rng.nextInt(3); break; // 3-5
            case 1: w = 4 + rng.nextInt(3); h = 4 + rng.nextInt(3); break; // 4-6
            case 2: w = 6 + rng.nextInt(5); h = 6 + rng.nextInt(5); break; // 6-10
            default: w = 9 + rng.nextInt(5); h = 9 + rng.nextInt(5); break; // 9-13
        }
        Map<HexCoord, CellView> cells = new HashMap<>();
        for (int q = 0; q < w; q++) for (int r = 0; r < h; r++) {
            cells.put(new HexCoord(q, r), CellView.free());
        }
        // Random anchors, clamped to at most a third of the grid (but at least 2).
        int maxAnchors = Math.max(2, w * h / 3);
        int anchors = switch (difficulty) {
            case 0 -> 2 + rng.nextInt(2);   // 2-3
            case 1 -> 2 + rng.nextInt(3);   // 2-4
            case 2 -> 5 + rng.nextInt(4);   // 5-8
            default -> 9 + rng.nextInt(6);  // 9-14
        };
        anchors = Math.min(anchors, maxAnchors);
        List<HexCoord> placed = new ArrayList<>();
        List<HexCoord> all = new ArrayList<>(cells.keySet());
        // Cells are picked with replacement, so a repeated cell is skipped and the note can end up
        // with fewer anchors than drawn.
        for (int i = 0; i < anchors; i++) {
            HexCoord c = all.get(rng.nextInt(all.size()));
            if (!placed.contains(c)) {
                placed.add(c);
                cells.put(c, CellView.anchor("aer"));
            }
        }
        // Random fixed nodes — small
        int fixed = rng.nextInt(Math.min(5, Math.max(1, all.size() / 4)));
        for (int i = 0; i < fixed; i++) {
            HexCoord c = all.get(rng.nextInt(all.size()));
            // Fixed cells never replace anchors; a repeated pick just reassigns the same cell.
            if (!placed.contains(c)) cells.put(c, CellView.fixed("aqua"));
        }
        // Random blocked nodes
        int negatives = rng.nextInt(difficulty == 0 ? 2 : 3);
        for (int i = 0; i < negatives; i++) {
            HexCoord c = all.get(rng.nextInt(all.size()));
            if (!placed.contains(c) && !cells.get(c).isFixed()) {
                cells.put(c, CellView.blocked("ignis"));
            }
        }
        // The note view returns the map built above on every call.
        return () -> cells;
    }

    private static List<Aspect> buildAspects() {
        List<Aspect> list = new ArrayList<>();
        list.add(new Aspect("aer", true, List.of()));
        list.add(new Aspect("aqua", true, List.of()));
        list.add(new Aspect("ignis", true, List.of()));
        list.add(new Aspect("terra", true, List.of()));
        // compounds linking pairs of primals
        list.add(new Aspect("aerAqua", false, List.of("aer", "aqua")));
        list.add(new Aspect("aquaIgnis", false, List.of("aqua", "ignis")));
        list.add(new Aspect("ignisTerra", false, List.of("ignis", "terra")));
        list.add(new Aspect("terraAer", false, List.of("terra", "aer")));
        return list;
    }

    static final class BenchCatalog implements CatalogView {
        private final Map<String, Aspect> byTag = new HashMap<>();

        BenchCatalog(List<Aspect> aspects) {
            for (Aspect a : aspects) byTag.put(a.tag(), a);
        }

        @Override
        public Optional<Aspect> find(String tag) {
            return Optional.ofNullable(byTag.get(tag));
        }

        /**
         * Two primals are never related. A primal relates to any compound that contains it, and
         * two compounds relate when they share a component. For example, aerAqua and aquaIgnis
         * share aqua, while aer and ignis are unrelated.
         */
        @Override
        public boolean areRelatedByTag(String tagA, String tagB) {
            Aspect a = byTag.get(tagA);
            Aspect b = byTag.get(tagB);
            if (a == null || b == null) return false;
            if (a.primal() && b.primal()) return false;
            if (a.primal()) return containsComponent(b, tagA);
            if (b.primal()) return containsComponent(a, tagB);
            return sharesPrimal(a, b);
        }

        private static boolean containsComponent(Aspect compound, String primalTag) {
            return compound.components().contains(primalTag);
        }

        private static boolean sharesPrimal(Aspect a, Aspect b) {
            for (String c : a.components()) {
                if (b.components().contains(c)) return true;
            }
            return false;
        }
    }

    static final class BenchKnowledge implements KnowledgeView {
        private final Map<String, Aspect> byTag = new HashMap<>();

        BenchKnowledge(List<Aspect> aspects) {
            for (Aspect a : aspects) byTag.put(a.tag(), a);
        }

        /**
         * Every known aspect reports a pool of 8, and unknown tags report 0.
         */
        @Override
        public int pool(Aspect aspect) {
            return byTag.containsKey(aspect.tag()) ? 8 : 0;
        }

        @Override
        public Aspect lookup(String tag) {
            return byTag.get(tag);
        }
    }

    /**
     * compute runs here, before the costs reach SolverContext.build.
     */
    private static AspectCosts costCtx(List<Aspect> aspects, CatalogView catalog, KnowledgeView knowledge) {
        AspectCosts costs = new AspectCosts(aspects, catalog, knowledge);
        costs.compute();
        return costs;
    }
}
