/*
 * Draws board cells and ink lines with GuiGraphics. The cell methods first try VanillaCellPainter
 * at the origin point. When it reports failure they fall back to fillHexagon and strokeHexagon
 * around the center point, built from BoardGeometry outlines. Every outline, stroke and arrow ends
 * in drawLine.
 */
package com.github.dalvitor.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * 六边形单元格渲染器.
 *
 * <p>优先使用 {@link VanillaCellPainter} 的贴图, 不可用时退回像素填充与描边.
 */
public final class HexCellRenderer {

    private HexCellRenderer() {}

    /**
     * 绘制单个六边形单元格; 先尝试贴图绘制, 失败时用填充 + 描边兜底.
     *
     * @return 贴图绘制成功时为 true
     */
    public static boolean drawCell(GuiGraphics g, double[] origin, double[] center, float scale, int color,
            boolean highlight) {
        // Only a false result from the textured painter reaches the fallback below.
        boolean drawn = highlight ? VanillaCellPainter.drawHighlightCell(g, origin[0], origin[1], color)
                : VanillaCellPainter.drawPlainCell(g, origin[0], origin[1], color);
        if (drawn) {
            return true;
        }
        if (highlight) {
            // Highlight fallback: a fill at alpha 170, a 2px outline in the cell colour, then a
            // 1px outline of -1, which is opaque white in ARGB.
            fillHexagon(g, center[0], center[1], scale, withAlpha(color, 170));
            strokeHexagon(g, center[0], center[1], scale, color, 2);
            strokeHexagon(g, center[0], center[1], scale, -1, 1);
        } else {
            // The plain fallback is fainter: a fill at alpha 70 and a 1px outline at alpha 190.
            fillHexagon(g, center[0], center[1], scale, withAlpha(color, 70));
            strokeHexagon(g, center[0], center[1], scale, withAlpha(color, 190), 1);
        }
        return false;
    }

    /** 绘制参考格; 贴图不可用时只画描边. */
    public static void drawReferenceCell(GuiGraphics g, double[] origin, double[] center, float scale, int color) {
        if (!VanillaCellPainter.drawPlainCell(g, origin[0], origin[1], color)) {
            strokeHexagon(g, center[0], center[1], scale, color, 1);
        }
    }

    public static final int INK_COLOR = 0xFFF0F4F8;
    public static final int INK_EDGE_COLOR = 0xC0101418;

    /** 绘制单条水墨线段 — 深边 + 小像素亮芯. */
    public static void drawInkLine(GuiGraphics g, int x0, int y0, int x1, int y1, int width) {
        // The edge is drawn first and 2px wider, so the core sits on top of it. With width 1, the
        // edge stamps a 3x3 square per point and the core a single pixel.
        drawLine(g, x0, y0, x1, y1, INK_EDGE_COLOR, width + 2);
        drawLine(g, x0, y0, x1, y1, INK_COLOR, width);
    }

    /** 绘制水墨 V 型箭头 — 从 {@code (ax,ay)} 指向 {@code (bx,by)}, 尖端位于连线 70% 处. */
    public static void drawInkArrow(GuiGraphics g, double ax, double ay, double bx, double by, float scale) {
        double dx = bx - ax;
        double dy = by - ay;
        double len = Math.hypot(dx, dy);
        // Below one pixel of length the direction cannot be normalised reliably, so nothing is
        // drawn.
        if (len < 1.0) {
            return;
        }
        dx /= len;
        dy /= len;
        double tipX = ax + dx * len * 0.7;
        double tipY = ay + dy * len * 0.7;
        // Barb length: scale 1 gives 5, and scale 0.5 gives round(2.5) = 3, which is raised to the
        // minimum 4.
        int size = Math.max(4, Math.round(5.0f * scale));
        double px = -dy;
        double py = dx;
        int x0 = (int) Math.round(tipX);
        int y0 = (int) Math.round(tipY);
        // Example: a=(0,0), b=(10,0) and scale 1 put the tip at (7,0) and the barbs at (2,3) and
        // (2,-3).
        int x1 = (int) Math.round(tipX - dx * size + px * size * 0.6);
        int y1 = (int) Math.round(tipY - dy * size + py * size * 0.6);
        int x2 = (int) Math.round(tipX - dx * size - px * size * 0.6);
        int y2 = (int) Math.round(tipY - dy * size - py * size * 0.6);
        drawLine(g, x0, y0, x1, y1, INK_EDGE_COLOR, 3);
        drawLine(g, x0, y0, x2, y2, INK_EDGE_COLOR, 3);
        drawLine(g, x0, y0, x1, y1, INK_COLOR, 1);
        drawLine(g, x0, y0, x2, y2, INK_COLOR, 1);
    }

    /** 扫描线填充六边形. */
    public static void fillHexagon(GuiGraphics g, double cx, double cy, float scale, int color) {
        // The inset outline is filled, so the fill stays inside the outline that strokeHexagon
        // draws from cellShape.
        double[][] poly = BoardGeometry.cellShapeInset(cx, cy, scale, 1.5);
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (double[] p : poly) {
            minY = Math.min(minY, p[1]);
            maxY = Math.max(maxY, p[1]);
        }
        int y0 = (int) Math.floor(minY);
        int y1 = (int) Math.ceil(maxY);
        for (int y = y0; y <= y1; y++) {
            // Rows are sampled at the pixel's vertical centre. With the half-open test below, a
            // vertex shared by two edges is counted once, and horizontal edges are skipped before
            // they can divide by zero.
            double scan = y + 0.5;
            double[] xs = new double[2];
            int n = 0;
            for (int i = 0; i < poly.length; i++) {
                double[] a = poly[i];
                double[] b = poly[(i + 1) % poly.length];
                double ay = a[1];
                double by = b[1];
                if (ay == by) {
                    continue;
                }
                if ((scan >= ay && scan < by) || (scan >= by && scan < ay)) {
                    double t = (scan - ay) / (by - ay);
                    double x = a[0] + t * (b[0] - a[0]);
                    if (n < 2) {
                        xs[n++] = x;
                    }
                }
            }
            // Rows with other than two crossings are left empty. Each filled row spans [xa, xb)
            // and is one pixel tall.
            if (n != 2) {
                continue;
            }
            int xa = (int) Math.round(Math.min(xs[0], xs[1]));
            int xb = (int) Math.round(Math.max(xs[0], xs[1]));
            if (xb > xa) {
                g.m_280509_(xa, y, xb, y + 1, color);
            }
        }
    }

    /** 绘制六边形描边. */
    public static void strokeHexagon(GuiGraphics g, double cx, double cy, float scale, int color, int width) {
        double[][] poly = BoardGeometry.cellShape(cx, cy, scale);
        int n = poly.length;
        for (int i = 0; i < n; i++) {
            double[] a = poly[i];
            double[] b = poly[(i + 1) % n];
            drawLine(g, (int) Math.round(a[0]), (int) Math.round(a[1]),
                    (int) Math.round(b[0]), (int) Math.round(b[1]), color, width);
        }
    }

    /** Bresenham 线段; width 控制每个点绘制的方块大小. */
    public static void drawLine(GuiGraphics g, int x0, int y0, int x1, int y1,
                                int color, int width) {
        int dx = Math.abs(x1 - x0);
        // dy is kept negative so err tracks both axes. A pass steps x when 2*err >= dy and y when
        // 2*err <= dx, so a diagonal step moves both.
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        // Width 1 gives half 0 and a single pixel. Widths 2 and 3 both give half 1 and a 3x3
        // square.
        int half = Math.max(0, width / 2);
        while (true) {
            if (half <= 0) {
                g.m_280509_(x0, y0, x0 + 1, y0 + 1, color);
            } else {
                g.m_280509_(x0 - half, y0 - half, x0 + half + 1, y0 + half + 1, color);
            }
            if (x0 == x1 && y0 == y1) {
                break;
            }
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    /**
     * Replaces the top byte with alpha clamped to 0..255, so withAlpha(0xFF3AD6C8, 70) gives
     * 0x463AD6C8.
     */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }
}
