package com.github.dalvitor.solver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dalvitor.config.SolveMode;
import com.github.dalvitor.solver.adapter.Tc4InputSnapshot;
import com.github.dalvitor.solver.domain.SolverInput;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tc4revival.aspect.TCAspects;
import tc4revival.research.PlayerKnowledge;
import tc4revival.research.ResearchHex;
import tc4revival.research.ResearchNote;

class ModeRunnerTest {

    /** A board of the radius, its anchors given as q, r, aspect, and holes as q, r, null. */
    static SolverContext context(int radius, Object... cells) {
        Map<ResearchHex, ResearchNote.Cell> grid = new LinkedHashMap<>();
        for (int q = -radius; q <= radius; q++) {
            for (int r = -radius; r <= radius; r++) {
                if (Math.abs(q + r) <= radius) grid.put(new ResearchHex(q, r), new ResearchNote.Cell(null, false));
            }
        }
        for (int i = 0; i < cells.length; i += 3) {
            ResearchHex h = new ResearchHex((int) cells[i], (int) cells[i + 1]);
            if (cells[i + 2] == null) grid.remove(h);
            else grid.put(h, new ResearchNote.Cell((String) cells[i + 2], true));
        }
        PlayerKnowledge k = new PlayerKnowledge();
        TCAspects.catalog().all().forEach(a -> {
            k.discover(a);
            k.addPoints(a.tag(), 50);
        });
        SolverInput in = Tc4InputSnapshot.of(TCAspects.catalog(), k, new ResearchNote("test:note", grid));
        AspectCosts costs = new AspectCosts(in.aspects(), in.catalog(), in.knowledge());
        costs.compute();
        return SolverContext.build(in.note(), costs);
    }

    /** On this note the Steiner engine's plan does not join the anchors; MAX must keep the exact pass's valid plan. */
    @Test
    void maxKeepsOnlyAValidSteinerResult() {
        SolverContext ctx = context(3, 0, 3, "vitreus", -1, 1, "messis", -3, 3, "arbor", -3, 2, "metallum",
                3, -1, null, 1, 1, null);
        SolveStrategy.Result r = ModeRunner.run(ctx, SolveMode.MAX, SearchLimits.defaults(), 3000, 1L);
        assertTrue(r.success(), () -> "MAX failed: " + r.failure());
        assertTrue(PlacementValidator.isValid(ctx, r.placements()));
    }
}
