package com.github.dalvitor.solver.domain;

/**
 * 蜂巢格坐标（axial）。中心为 (0,0)。6 邻接方向用 int 0..5 標記。
 *
 * 提供三个算法入口：
 * - {@link #neighbor(int)}: 按方向取邻居坐标
 * - {@link #centerDistance()}: 该坐标距中心的度量 q²+qr+r²
 * - {@link #distanceTo(HexCoord)}: 两个格子间的近似距离
 */
public record HexCoord(int q, int r) {

    /** 全方向数组（0..5）。 */
    public static final int[] ALL_DIRS = {0, 1, 2, 3, 4, 5};

    /**
     * 按方向取邻居坐标。
     *
     * @param dir 0..5 方向
     * @return 邻居坐标
     */
    public HexCoord neighbor(int dir) {
        // Directions go around the hexagon in order. dir and (dir + 3) % 6 are opposite, e.g. 0 is
        // (+1,-1) and 3 is (-1,+1).
        return switch (dir) {
            case 0 -> new HexCoord(q + 1, r - 1);
            case 1 -> new HexCoord(q + 1, r);
            case 2 -> new HexCoord(q,     r + 1);
            case 3 -> new HexCoord(q - 1, r + 1);
            case 4 -> new HexCoord(q - 1, r);
            case 5 -> new HexCoord(q,     r - 1);
            default -> throw new IllegalArgumentException("dir out of range [0,5]: " + dir);
        };
    }

    /**
     * 该坐标距中心的度量。
     *
     * @return q²+qr+r²
     */
    public int centerDistance() {
        // All six neighbours of the centre give 1. (1,1) and (2,-1) give 3, and (2,0) gives 4.
        return q * q + q * r + r * r;
    }

    /**
     * 两个坐标间的近似距离。
     *
     * 公式：`(max(|dq|, |dr|, |dq+dr|) + 1) / 2`。
     *
     * @param o 目標坐标
     * @return 距离
     */
    public int distanceTo(HexCoord o) {
        int dq = q - o.q;
        int dr = r - o.r;
        // Third cube axis, so dq + dr + ds is always 0.
        int ds = -(dq + dr);
        // Worked numbers: an axis maximum of 1 or 2 gives 1, and a maximum of 3 gives 2.
        int absDq = Math.abs(dq);
        int absDr = Math.abs(dr);
        int absDs = Math.abs(ds);
        // 取三个轴向差绝对值的最大值，再减半（向上取整）。
        return (Math.max(absDq, Math.max(absDr, absDs)) + 1) / 2;
    }
}
