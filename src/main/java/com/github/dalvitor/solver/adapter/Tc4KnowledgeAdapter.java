/*
 * Answers pool queries for core Aspect values by mapping each tag to its source aspect through the
 * catalog adapter's shared index and reading the player's pool.
 */
package com.github.dalvitor.solver.adapter;

import com.github.dalvitor.solver.domain.KnowledgeView;

import java.util.Map;
import java.util.Objects;

import tc4revival.aspect.Aspect;
import tc4revival.research.PlayerKnowledge;

/** 把 PlayerKnowledge 适配成 core 的 KnowledgeView。 */
public final class Tc4KnowledgeAdapter implements KnowledgeView {
    private final PlayerKnowledge src;
    private final Map<String, Aspect> srcByTag;

    /** 复用已建 Tc4CatalogAdapter 的 tag 索引，避免重复构建映射。 */
    public Tc4KnowledgeAdapter(PlayerKnowledge src, Tc4CatalogAdapter catalog) {
        this.src = src;
        this.srcByTag = catalog.srcByTagView();
    }

    @Override public int pool(com.github.dalvitor.solver.domain.Aspect aspect) {
        Objects.requireNonNull(aspect, "aspect");
        Aspect srcAspect = srcByTag.get(aspect.tag());
        // A tag missing from the catalog gives 0; the source pool value is narrowed to int by a
        // cast.
        return srcAspect == null ? 0 : (int) src.pool(srcAspect);
    }

    @Override public com.github.dalvitor.solver.domain.Aspect lookup(String tag) {
        Aspect a = srcByTag.get(tag);
        // Builds a fresh core Aspect on each call, and returns null for unknown tags where pool
        // returns 0.
        return a == null ? null : new com.github.dalvitor.solver.domain.Aspect(a.tag(), a.isPrimal(), a.components());
    }
}
