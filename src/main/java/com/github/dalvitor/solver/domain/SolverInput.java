/*
 * Bundles the aspect list with the catalog, knowledge and note views for one solver call.
 */
package com.github.dalvitor.solver.domain;

import java.util.List;

/** 求解器顶层入参：一次推断所需的全部外部输入。 */
public record SolverInput(
        List<Aspect> aspects,
        CatalogView catalog,
        KnowledgeView knowledge,
        NoteView note) {
    public SolverInput {
        // List.copyOf freezes the list and rejects a null list or null elements.
        aspects = List.copyOf(aspects);
    }
}
