package com.github.dalvitor.client;

import com.github.dalvitor.config.SolveGoal;

import java.util.EnumMap;
import java.util.Map;

/**
 * 目标配色: 解算目标的醒目配色.
 *
 * <p>连通优先(青绿) / 平衡考量(蓝) / 节约核心(暖橙). 三档色相拉开以便
 * 一眼区分; {@link #of} 对缺省/未知目标回退为平衡色.
 */
public final class GoalColors {

    private GoalColors() {}

    /** 连通优先: 青绿色 (ARGB). */
    public static final int CONNECTIVITY = 0xFF3AD6C8;

    /** 平衡考量: 蓝色 (ARGB). */
    public static final int BALANCED = 0xFF6F8FE8;

    /** 节约核心: 暖橙色 (ARGB). */
    public static final int ECONOMY = 0xFFE8A33A;

    private static final Map<SolveGoal, Integer> BY_GOAL = new EnumMap<>(SolveGoal.class);

    static {
        BY_GOAL.put(SolveGoal.CONNECTIVITY, CONNECTIVITY);
        BY_GOAL.put(SolveGoal.BALANCED, BALANCED);
        BY_GOAL.put(SolveGoal.ECONOMY, ECONOMY);
    }

    /** 取目标对应配色 (ARGB). 未知目标静默回退为 {@link SolveGoal#BALANCED} 的配色. */
    public static int of(SolveGoal goal) {
        Integer c = BY_GOAL.get(goal);
        // EnumMap.get returns null for a null goal, so null also falls back to the balanced color.
        return c == null ? BALANCED : c;
    }
}
