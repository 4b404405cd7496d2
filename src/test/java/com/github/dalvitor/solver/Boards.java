/*
 * Builds test notes and player knowledge, and turns them into the SolverContext the solver works
 * on. note lays out every hex of a board and then applies anchors and holes. rich and primals
 * discover every aspect and differ only in which aspects get points. context snapshots catalog,
 * knowledge and note, computes AspectCosts for them, and builds the context from the note and
 * those costs.
 */
package com.github.dalvitor.solver;

import com.github.dalvitor.solver.adapter.Tc4InputSnapshot;
import com.github.dalvitor.solver.domain.SolverInput;

import java.util.LinkedHashMap;
import java.util.Map;

import tc4revival.aspect.TCAspects;
import tc4revival.research.PlayerKnowledge;
import tc4revival.research.ResearchHex;
import tc4revival.research.ResearchNote;

/** Notes and players for the solver tests. */
final class Boards {
    private Boards() {}

    /** A note of the radius, its anchors given as q, r, aspect, and holes as q, r, null. */
    static ResearchNote note(int radius, Object... cells) {
        Map<ResearchHex, ResearchNote.Cell> grid = new LinkedHashMap<>();
        // In axial coordinates a hex lies within the radius when q, r and q + r are all within it.
        // The loops bound q and r, and the check bounds q + r. For example, radius 2 gives 19
        // hexes.
        for (int q = -radius; q <= radius; q++) {
            for (int r = -radius; r <= radius; r++) {
                if (Math.abs(q + r) <= radius) grid.put(new ResearchHex(q, r), new ResearchNote.Cell(null, false));
            }
        }
        // cells is read in triples of q, r and aspect, with no check on its length. A later triple
        // on the same hex overrides an earlier one. A hole triple removes the hex from the grid,
        // so the hex becomes absent rather than empty.
        for (int i = 0; i < cells.length; i += 3) {
            ResearchHex h = new ResearchHex((int) cells[i], (int) cells[i + 1]);
            // A hex put back after being removed goes to the end of the LinkedHashMap's order.
            if (cells[i + 2] == null) grid.remove(h);
            else grid.put(h, new ResearchNote.Cell((String) cells[i + 2], true));
        }
        return new ResearchNote("test:note", grid);
    }

    /** A player who knows every aspect and holds 50 points of each. */
    static PlayerKnowledge rich() {
        PlayerKnowledge k = new PlayerKnowledge();
        TCAspects.catalog().all().forEach(a -> {
            k.discover(a);
            k.addPoints(a.tag(), 50);
        });
        return k;
    }

    /** A player who knows every aspect and holds 50 points of each primal one, so a compound costs its combines. */
    static PlayerKnowledge primals() {
        PlayerKnowledge k = new PlayerKnowledge();
        TCAspects.catalog().all().forEach(a -> {
            k.discover(a);
            if (a.isPrimal()) k.addPoints(a.tag(), 50);
        });
        return k;
    }

    /** The solver's context of {@link #note} for the {@link #rich} player. */
    static SolverContext context(int radius, Object... cells) {
        return context(note(radius, cells), rich());
    }

    static SolverContext context(ResearchNote note, PlayerKnowledge k) {
        SolverInput in = Tc4InputSnapshot.of(TCAspects.catalog(), k, note);
        AspectCosts costs = new AspectCosts(in.aspects(), in.catalog(), in.knowledge());
        // compute is called before the costs are handed to SolverContext.build.
        costs.compute();
        return SolverContext.build(in.note(), costs);
    }
}
