/*
 * Gives hex grid distance in axial (q, r) coordinates: the number of single-cell steps between two
 * cells, ignoring what the cells contain. It also gives the smallest such distance from a point or
 * set to a set.
 */
package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.HexCoord;

import java.util.Set;

/**
 * 六边形轴坐标 (q, r) 距离, 与格子内容无关, 可作搜索代价的乐观下界。
 */
public final class HexDistance {

    private HexDistance() {
    }

    public static int between(HexCoord a, HexCoord b) {
        int dq = a.q() - b.q();
        int dr = a.r() - b.r();
        // For example, (0,0) to (2,-1): dq = -2, dr = 1, dq + dr = -1, so (2 + 1 + 1) / 2 = 2.
        return (Math.abs(dq) + Math.abs(dr) + Math.abs(dq + dr)) / 2;
    }

    /** 点到集合的最小轴距离; 集合为空时为 Integer.MAX_VALUE。 */
    public static int pointToSet(HexCoord h, Set<HexCoord> target) {
        int best = Integer.MAX_VALUE;
        for (HexCoord t : target) {
            int d = between(h, t);
            if (d < best) {
                best = d;
            }
        }
        return best;
    }

    /** 集合到集合的最小轴距离; 任一集合为空时为 Integer.MAX_VALUE。 */
    public static int setToSet(Set<HexCoord> a, Set<HexCoord> b) {
        int best = Integer.MAX_VALUE;
        for (HexCoord x : a) {
            for (HexCoord y : b) {
                int d = between(x, y);
                if (d < best) {
                    best = d;
                }
            }
        }
        return best;
    }
}
