/*
 * Builds a SolverInput in one step by wrapping each source object in its adapter. The knowledge
 * adapter shares the catalog adapter's tag index, so the catalog adapter has to be built first.
 */
package com.github.dalvitor.solver.adapter;

import com.github.dalvitor.solver.domain.SolverInput;

import tc4revival.aspect.AspectCatalog;
import tc4revival.research.PlayerKnowledge;
import tc4revival.research.ResearchNote;

/** 由 catalog/knowledge/note 一次性构建 SolverInput。 */
public final class Tc4InputSnapshot {
    private Tc4InputSnapshot() {}

    public static SolverInput of(AspectCatalog catalog, PlayerKnowledge knowledge, ResearchNote note) {
        Tc4CatalogAdapter cat = new Tc4CatalogAdapter(catalog);
        Tc4KnowledgeAdapter kn = new Tc4KnowledgeAdapter(knowledge, cat); // 复用已建 catalog 的索引
        Tc4NoteAdapter n = new Tc4NoteAdapter(note);
        return new SolverInput(cat.allAspects(), cat, kn, n);
    }
}
