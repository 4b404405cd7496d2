/*
 * Pure arithmetic for floating panels. It decides when a press has moved far enough to count as a
 * drag, tests hits, and turns a pointer position and grab offset into a top-left corner kept
 * inside the screen. draggedPosition uses clampToScreen for each axis. No state is held, so
 * callers keep the grab offset and the accumulated movement between events.
 */
package com.github.dalvitor.client;

/**
 * 浮动面板拖动的纯逻辑辅助: 拖动判定阈值 / 视口夹取 / 命中测试 / 按拖动偏移计算新位置．
 * 与 GUI 无关．
 */
public final class PanelGeometry {
    private PanelGeometry() {}

    /** 视为「拖动」而非「点击」的最小像素移动量（拖动阈值）． */
    public static final double DRAG_THRESHOLD = 3.0;

    /** 鼠标按下后累积的位移是否已超过拖动阈值（{@link #DRAG_THRESHOLD}）． */
    public static boolean exceededDragThreshold(double accumulatedDx, double accumulatedDy) {
        // Compares squared distances to avoid a square root. The test is strictly greater, so a
        // move of exactly (3, 0) gives 9 > 9, which is false and still counts as a click.
        return accumulatedDx * accumulatedDx + accumulatedDy * accumulatedDy
                > DRAG_THRESHOLD * DRAG_THRESHOLD;
    }

    /** 把单个坐标夹在 [0, screenSize - windowSize] 内，使面板完整留在视口内．screenSize≤windowSize 时返回 0．  */
    public static int clampToScreen(int value, int windowSize, int screenSize) {
        int max = Math.max(0, screenSize - windowSize);
        // A 320 screen with a 100 window allows up to 220, so 250 becomes 220 and -5 becomes 0.
        return Math.max(0, Math.min(max, value));
    }

    /** 矩形命中测试，w 或 h ≤ 0 视为无法命中．  */
    public static boolean hitTest(int x, int y, int w, int h, double mx, double my) {
        if (w <= 0 || h <= 0) {
            return false;
        }
        // Half-open on the right and bottom, so mx = x + w is already outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * 拖动时计算面板的新位置，使「按下时鼠标相对面板的偏移」在拖动中保持不变
     * 且面板不出屏．grabOffsetX/Y 为按下那一刻鼠标相对面板左上角的偏移．  返回 {newX,newY}．
     *
     * @return 新位置，长度恒为 2：{@code [0]=newX}，{@code [1]=newY}，均已夹取在视口内．
     */
    public static int[] draggedPosition(double mouseX, double mouseY, double grabOffsetX, double grabOffsetY,
                                       int windowWidth, int windowHeight, int screenWidth, int screenHeight) {
        // The cast truncates toward zero: mouse 100.7 minus grab 10.2 gives 90.5, which becomes
        // 90. A small negative such as -0.5 becomes 0, and the clamp keeps it there.
        int nx = clampToScreen((int) (mouseX - grabOffsetX), windowWidth, screenWidth);
        int ny = clampToScreen((int) (mouseY - grabOffsetY), windowHeight, screenHeight);
        return new int[]{nx, ny};
    }
}
