package com.github.dalvitor.solver.domain;

/**
 * 单格状态（放置好的 Aspect 视图）。
 *
 * 5 种状态：
 * - ANCHOR: 中心固定（aspectTag 必非 null）
 * - FIXED: 已放置（aspectTag 必非 null）
 * - FREE: 空位，可放置
 * - BLOCKED: 不能放置；可带一个可选 aspectTag
 * - OUT_OF_BOARD: 不在 board 内
 *
 * 工厂入口：{@link #anchor(String)} / {@link #fixed(String)} / {@link #free()} /
 * {@link #blocked()} / {@link #blocked(String)} / {@link #oob()}。
 */
public interface CellView {

    enum Kind { ANCHOR, FIXED, FREE, BLOCKED, OUT_OF_BOARD }

    /** 状态类型。 */
    Kind kind();

    /** ANCHOR 或 FIXED 时为所放 aspect 的 tag；BLOCKED 可带可选 tag；默认 null。 */
    default String aspectTag() { return null; }

    default boolean isAnchor() { return kind() == Kind.ANCHOR; }
    /**
     * ANCHOR also counts as fixed, so callers looking for placed cells need not test both kinds.
     */
    default boolean isFixed()  { return kind() == Kind.FIXED || kind() == Kind.ANCHOR; }
    default boolean isFree()   { return kind() == Kind.FREE; }
    default boolean isBlocked(){ return kind() == Kind.BLOCKED; }
    // OUT_OF_BOARD 判断走 kind() == Kind.OUT_OF_BOARD，不需要单独方法。

    /* ---- 工厂入口 ---- */

    static CellView anchor(String aspectTag) { return new CellImpl(Kind.ANCHOR, aspectTag); }
    static CellView fixed(String aspectTag)  { return new CellImpl(Kind.FIXED, aspectTag); }
    /**
     * Record equality compares kind and tag, so separately created cells in the same state are
     * equal.
     */
    static CellView free()                   { return new CellImpl(Kind.FREE, null); }
    /**
     * Same as blocked(null): a BLOCKED cell whose aspectTag is null.
     */
    static CellView blocked()                { return blocked(null); }
    static CellView blocked(String negativeAspectTag) {
        return new CellImpl(Kind.BLOCKED, negativeAspectTag);
    }
    static CellView oob() { return new CellImpl(Kind.OUT_OF_BOARD, null); }

    /** 内部 record 实现；caller 通过上面的静态工厂获取。 */
    record CellImpl(Kind kind, String aspectTag) implements CellView {}
}
