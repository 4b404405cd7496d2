package com.github.dalvitor.solver.domain;

/** 语义知识抽象：按 tag 查询某 aspect 当前 pool 数量。 */
public interface KnowledgeView {
    int pool(Aspect aspect);
    default int poolByTag(String tag) {
        // An unknown tag reads as a pool of 0, and pool is not called for it.
        Aspect a = lookup(tag);
        return a == null ? 0 : pool(a);
    }
    Aspect lookup(String tag);
}
