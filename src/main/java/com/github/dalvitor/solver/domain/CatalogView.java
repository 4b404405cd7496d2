/*
 * Looks up aspects by tag and decides whether two aspects are related.
 */
package com.github.dalvitor.solver.domain;

import java.util.Optional;

/** 静态目录抽象：给定 tag 找 Aspect 元数据，或判断两个 aspect 是否父子相关。 */
public interface CatalogView {
    Optional<Aspect> find(String tag);

    /**
     * A null aspect on either side yields false.
     */
    default boolean areRelated(Aspect a, Aspect b) {
        return a != null && b != null && areRelatedByTag(a.tag(), b.tag());
    }

    boolean areRelatedByTag(String tagA, String tagB);
}
