/*
 * Bundles a note with its derived geometry, costs and knowledge for strategies. build runs
 * NoteGeometry.build once. For a rejected note it keeps a null geometry plus the failure, and
 * valid tests for that null.
 */
package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.KnowledgeView;
import com.github.dalvitor.solver.domain.NoteView;

public record SolverContext(
    NoteView note,
    NoteGeometry geometry,
    AspectCosts costs,
    KnowledgeView knowledge,
    SolveFailure failure
) {
    public static SolverContext build(NoteView note, AspectCosts costs) {
        NoteGeometry.BuildResult br = NoteGeometry.build(note, costs.catalog(), costs);
        if (!br.valid()) {
            return new SolverContext(note, null, costs, costs.knowledge(), br.failure());
        }
        return new SolverContext(note, br.geometry(), costs, costs.knowledge(), SolveFailure.none());
    }

    public boolean valid() {
        return geometry != null;
    }
}
