package com.github.dalvitor.client;

/**
 * 连续研究的起解判定（纯函数，零依赖，由 {@link ContinuousCheck} 自检）。
 *
 * <p>只在笔记指纹与上次处理的不同时起解；笔记已完成、被挡住（无笔记 / 暂停）或正在解算时一律不起解。
 */
public final class ContinuousDecision {

    private ContinuousDecision() {}

    /** 上次处理过的笔记指纹；0 表示还没处理过任何笔记。 */
    public record State(long lastDigest) {}

    /**
     * @param digest         当前笔记指纹
     * @param noteComplete   笔记已完成
     * @param blocked        无笔记可读或玩家暂停
     * @param alreadySolving 该玩家已有解算在进行
     */
    public static boolean shouldStart(State state, long digest, boolean noteComplete, boolean blocked,
                                      boolean alreadySolving) {
        if (noteComplete || blocked || alreadySolving) return false;
        return digest != state.lastDigest();
    }
}
