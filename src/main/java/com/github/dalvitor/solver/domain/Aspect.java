package com.github.dalvitor.solver.domain;

import java.util.List;
import java.util.Objects;

/**
 * 一个 aspect 的"自己是谁" —— 静态属性不变量。
 *
 * 字段：
 * - tag: 唯一标识
 * - primal: 是否原始 aspect
 * - components: 复合 aspect 的两个父 aspect tag（合做产出本 aspect）;primal 为空
 *
 * 不含 pool 数量（那是 {@link KnowledgeView} 的事）。
 */
public record Aspect(String tag, boolean primal, List<String> components) {
    public Aspect {
        Objects.requireNonNull(tag, "tag");
        Objects.requireNonNull(components, "components");
        if (primal) {
            if (!components.isEmpty()) {
                throw new IllegalArgumentException("primal aspect must have empty components: " + tag);
            }
        } else {
            if (components.size() != 2) {
                throw new IllegalArgumentException(
                        "compound aspect must have exactly 2 components: " + tag + " -> " + components);
            }
        }
        // Immutable copy, so later edits to the caller's list cannot undo the size check above. It
        // also rejects null elements.
        components = List.copyOf(components);
    }

    /**
     * Given the constructor checks, this is true exactly when the aspect is not primal.
     */
    public boolean canSynthesize() {
        return !primal && components.size() == 2;
    }
}
