package com.github.dalvitor.solver.domain;

import java.util.Map;

/**
 * 笔记状态抽象：用坐标查询单格状态。
 *
 * 数据组织方式不限：caller 用 hashmap、List、二维数组任意实现。
 *
 * - {@link #cellAt(HexCoord)}：未命中作 OUT_OF_BOARD
 * - {@link #cells()}：完整 board 快照
 */
public interface NoteView {

    /**
     * 单格状态寻址。
     *
     * @param c 目標坐标
     * @return CellView：命中 FIXED/ANCHOR/FREE/BLOCKED/OUT_OF_BOARD
     */
    default CellView cellAt(HexCoord c) {
        // An absent coordinate and a stored OUT_OF_BOARD cell look the same to callers.
        CellView v = cells().get(c);
        return (v == null) ? CellView.oob() : v;
    }

    /** 是否在 board 內。 */
    default boolean isOnBoard(HexCoord c) {
        // BLOCKED cells count as on the board.
        return cellAt(c).kind() != CellView.Kind.OUT_OF_BOARD;
    }

    /**
     * 全 board 快照（含 BLOCKED / FREE / FIXED / ANCHOR）。
     *
     * caller 用最自然的容器（HashMap、复用 board 等）实现即可。
     *
     * @return map 视图
     */
    Map<HexCoord, CellView> cells();
}
