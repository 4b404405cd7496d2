/*
 * Wraps an AspectCatalog as a CatalogView by indexing every entry by tag once, at construction.
 * One map keeps the source aspects for relation checks; the other holds converted core Aspect
 * values for lookups. The maps are never rebuilt, so later catalog changes are not seen.
 * Tc4KnowledgeAdapter reuses the source index through srcByTagView.
 */
package com.github.dalvitor.solver.adapter;

import com.github.dalvitor.solver.domain.CatalogView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import tc4revival.aspect.Aspect;
import tc4revival.aspect.AspectCatalog;

/** 把 Tc4Revival 的 AspectCatalog 映射成 core 的 CatalogView。 */
public final class Tc4CatalogAdapter implements CatalogView {

    private final AspectCatalog src;
    /**
     * If src.all() has duplicate tags, the last entry wins in both maps.
     */
    private final Map<String, Aspect> srcByTag;
    private final Map<String, com.github.dalvitor.solver.domain.Aspect> domainByTag;

    /** 供其它适配器复用：tc4revival Aspect 按 tag 索引。 */
    public Map<String, Aspect> srcByTagView() { return srcByTag; }

    public Tc4CatalogAdapter(AspectCatalog src) {
        this.src = src;
        this.srcByTag = new HashMap<>();
        this.domainByTag = new HashMap<>();
        for (Aspect a : src.all()) {
            srcByTag.put(a.tag(), a);
            domainByTag.put(a.tag(), toDomain(a));
        }
    }

    /** 全部目录条目的 core 值类型视图。 */
    public List<com.github.dalvitor.solver.domain.Aspect> allAspects() {
        // The order follows HashMap iteration, not catalog order.
        return List.copyOf(domainByTag.values());
    }

    @Override
    public Optional<com.github.dalvitor.solver.domain.Aspect> find(String tag) {
        return Optional.ofNullable(domainByTag.get(tag));
    }

    @Override
    public boolean areRelatedByTag(String tagA, String tagB) {
        Aspect a = srcByTag.get(tagA);
        Aspect b = srcByTag.get(tagB);
        // Unknown tags count as unrelated instead of raising an error, so callers simply see
        // false.
        if (a == null || b == null) return false;
        return src.areRelated(a, b);
    }

    private static com.github.dalvitor.solver.domain.Aspect toDomain(Aspect a) {
        boolean primal = a.isPrimal();
        List<String> comps = a.components();
        return new com.github.dalvitor.solver.domain.Aspect(a.tag(), primal, comps);
    }
}
