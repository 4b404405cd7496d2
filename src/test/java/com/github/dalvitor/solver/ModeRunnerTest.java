package com.github.dalvitor.solver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dalvitor.config.SolveMode;

import org.junit.jupiter.api.Test;

class ModeRunnerTest {

    /** On this note the Steiner engine's plan does not join the anchors; MAX must keep the exact pass's valid plan. */
    @Test
    void maxKeepsOnlyAValidSteinerResult() {
        SolverContext ctx = Boards.context(3, 0, 3, "vitreus", -1, 1, "messis", -3, 3, "arbor", -3, 2, "metallum",
                3, -1, null, 1, 1, null);
        SolveStrategy.Result r = ModeRunner.run(ctx, SolveMode.MAX, SearchLimits.defaults(), 3000, 1L);
        assertTrue(r.success(), () -> "MAX failed: " + r.failure());
        assertTrue(PlacementValidator.isValid(ctx, r.placements()));
    }
}
