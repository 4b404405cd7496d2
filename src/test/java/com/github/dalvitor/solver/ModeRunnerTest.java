/*
 * Checks MAX mode and the engines beneath it on small notes built by Boards. MAX must return a
 * result that passes PlacementValidator, whether its exact pass or its Steiner engine made that
 * result. Called directly, the exact pass and the Steiner engine must each return their cheapest
 * plan. Cost is the sum of AspectCosts unit costs, so a compound placed counts its combines.
 * Searches get a deadline three seconds past System.nanoTime.
 */
package com.github.dalvitor.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dalvitor.config.SolveMode;
import com.github.dalvitor.solver.domain.HexCoord;
import com.github.dalvitor.solver.v2.SteinerEngineV2;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tc4revival.research.PlayerKnowledge;
import tc4revival.research.ResearchHex;
import tc4revival.research.ResearchNote;

class ModeRunnerTest {
    /**
     * Three seconds in nanoseconds, added to System.nanoTime to give the deadline the solvers
     * take.
     */
    private static final long SECONDS_3 = 3_000_000_000L;

    private static void assertJoins(SolverContext ctx, SolveStrategy.Result r) {
        assertTrue(r.success(), () -> "failed: " + r.failure());
        // Success alone is not enough: the placements must also be valid. That check catches a
        // plan that leaves the anchors apart.
        assertTrue(PlacementValidator.isValid(ctx, r.placements()), () -> "the anchors stay apart: " + r.placements());
    }

    /** What the placements cost in aspect points, the combines of each included. */
    private static double cost(SolverContext ctx, Map<HexCoord, String> placements) {
        // Each placed tag adds its unitCost, looked up by its id. A tag placed twice counts twice.
        return placements.values().stream().mapToDouble(tag -> ctx.costs().unitCost(ctx.costs().idOf(tag))).sum();
    }

    /** On this note the Steiner engine's plan does not join the anchors; MAX must keep the exact pass's valid plan. */
    @Test
    void maxKeepsOnlyAValidSteinerResult() {
        // Radius 3, with four anchors and holes at q = 3, r = -1 and q = 1, r = 1.
        SolverContext ctx = Boards.context(3, 0, 3, "vitreus", -1, 1, "messis", -3, 3, "arbor", -3, 2, "metallum",
                3, -1, null, 1, 1, null);
        assertJoins(ctx, ModeRunner.run(ctx, SolveMode.MAX, SearchLimits.defaults(), 3000, 1L));
    }

    /** On this note the exact pass's cheaper plan does not join the anchors; MAX must keep the Steiner engine's valid plan. */
    @Test
    void maxKeepsOnlyAValidExactResult() {
        SolverContext ctx = Boards.context(3, 0, -1, "vitium", -2, 0, "machina", 2, 1, "perfodio");
        assertJoins(ctx, ModeRunner.run(ctx, SolveMode.MAX, SearchLimits.defaults(), 3000, 1L));
    }

    /** Crossing the placed iter costs nothing, and meeting on it must not lower the cost of a plan either. */
    @Test
    void maxExactPassFindsTheCheapestPlanBesideAPlacedAspect() {
        ResearchNote note = Boards.note(2, -1, 2, "ordo", 2, -1, "tempestas").with(new ResearchHex(-1, 0), new ResearchNote.Cell("iter", false));
        SolverContext ctx = Boards.context(note, Boards.primals());
        // MaxStrategy is called directly, without ModeRunner, so the cost checked is the exact
        // pass's own.
        SolveStrategy.Result r = MaxStrategy.solve(ctx, System.nanoTime() + SECONDS_3);
        assertJoins(ctx, r);
        // motus (aer + ordo: 3 points) beside ordo, then aer (1 point) beside tempestas.
        assertEquals(4.0, cost(ctx, r.placements()), () -> r.placements().toString());
    }

    /** MAX's Steiner search keeps looking once it has a first plan, and returns the cheapest one. */
    @Test
    void steinerSearchFindsTheCheapestPlan() {
        PlayerKnowledge k = Boards.primals();
        List.of("bestia", "corpus").forEach(tag -> k.addPoints(tag, 50));
        // bestia and corpus are held at 50 on top of the primals, so placing either costs one
        // point and not its combines.
        SolverContext ctx = Boards.context(Boards.note(3, -1, -1, "motus", -1, 2, "mortuus", 0, 0, "aqua"), k);
        SteinerEngineV2.SteinerResult r = SteinerEngineV2.solve(ctx, System.nanoTime() + SECONDS_3);
        assertJoins(ctx, SolveStrategy.Result.ok(r.placements()));
        // bestia (held: 1 point) beside motus, and victus (aqua + terra: 3 points) joining it to aqua and mortuus.
        assertEquals(4.0, cost(ctx, r.placements()), () -> r.placements().toString());
    }

    /** ULTRA's chain on the V2 path engine: the path it places joins the anchors hex by hex. */
    @Test
    void v2ChainJoinsTheAnchors() {
        SolverContext ctx = Boards.context(2, 0, -2, "aer", 0, 2, "terra");
        // Only joining is checked here, not cost.
        assertJoins(ctx, ComponentChainer.chain(ctx, ComponentChainer.Engine.V2, true, 1L, System.nanoTime() + SECONDS_3,
                SearchLimits.defaults()));
    }
}
