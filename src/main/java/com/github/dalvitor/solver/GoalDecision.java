package com.github.dalvitor.solver;

import com.github.dalvitor.config.SolveGoal;
import com.github.dalvitor.solver.domain.HexCoord;

import java.util.Map;

/**
 * 目标语义的纯决策逻辑: 是否用候选方案替换当前最佳解.
 *
 * <p>仅 {@link SolveGoal#weightsCost()} 为真时才比较开销.
 */
public final class GoalDecision {

    private GoalDecision() {
    }

    /**
     * 单个候选方案的评估结果.
     *
     * @param success   求解是否成功.
     * @param connected 候选是否连通.
     * @param cost      候选开销, 越小越优; 失败时取 {@link Long#MAX_VALUE}.
     */
    public record Candidate(boolean success, boolean connected, long cost) {
        public static Candidate failed() {
            return new Candidate(false, false, Long.MAX_VALUE);
        }

        public static Candidate of(boolean success, boolean connected, long cost) {
            return new Candidate(success, connected, cost);
        }
    }

    /**
     * 候选是否应替换当前最佳.
     *
     * @param goal      求解目标.
     * @param incumbent 当前最佳, 可为 {@code null}.
     * @param candidate 待评估的新候选.
     * @return {@code true} 表示用候选替换.
     *
     * <p>判定顺序:
     * <ul>
     *   <li>候选为空或失败 → 不替换.</li>
     *   <li>无当前最佳 → 直接替换.</li>
     *   <li>候选未连通 → 不替换.</li>
     *   <li>{@link SolveGoal#weightsCost()} 假 → 替换.</li>
     *   <li>{@link SolveGoal#weightsCost()} 真: 当前最佳已连通且成功时, 候选 cost ≤ 当前最佳 cost 才替换;
     *       否则替换.</li>
     * </ul>
     */
    public static boolean shouldReplace(SolveGoal goal, Candidate incumbent, Candidate candidate) {
        // Failure is rejected before the incumbent check, so even the first candidate must
        // succeed.
        if (candidate == null || !candidate.success()) {
            return false;
        }
        if (incumbent == null) {
            return true;
        }
        // 已有最佳时, 未连通候选不替换。
        if (!candidate.connected()) {
            return false;
        }
        // 仅 weightsCost 才比较开销; 其余目标连通即替换.
        if (!goal.weightsCost()) {
            return true;
        }
        // Ties replace, so among equal costs the latest candidate is kept. An incumbent that
        // failed or is unconnected is replaced without any cost comparison.
        if (incumbent.connected() && incumbent.success()) {
            return candidate.cost() <= incumbent.cost();
        }
        return true;
    }

    /**
     * 默认 cost 度量: placements 的数量, 为 null 时取 0.
     */
    public static long costOf(Map<HexCoord, String> placements) {
        // Counts placed cells only.
        return placements == null ? 0L : placements.size();
    }
}
