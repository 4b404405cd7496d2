package com.github.dalvitor.client;

import java.util.List;

import tc4revival.client.ResearchTableView;
import tc4revival.research.ResearchHex;

/**
 * 研究台格子的屏幕几何：由研究台原点（leftPos/topPos）与排版缩放算出格子中心、贴图左上角与六边形轮廓。
 *
 * <p>与本体排版一致：格子 h 的 16x16 贴图左上角在设计坐标 (161 + pixel(h).x, 75 + pixel(h).y)，
 * 中心在 (169 + pixel(h).x, 83 + pixel(h).y)；设计坐标乘缩放后加原点即屏幕坐标。</p>
 */
public final class BoardGeometry {

    /** 格子 (0,0) 的贴图左上角（设计坐标）。 */
    private static final double SPRITE_X = 161.0;
    private static final double SPRITE_Y = 75.0;
    /** 贴图边长的一半。 */
    private static final double HALF = 8.0;

    private BoardGeometry() {}

    /** 格子中心的屏幕坐标 {x, y}；读不到本体排版时为 null。 */
    public static double[] centerOf(int originX, int originY, ResearchHex hex, float scale) {
        double[] o = outlineOriginOf(originX, originY, hex, scale);
        return o == null ? null : new double[]{o[0] + HALF * scale, o[1] + HALF * scale};
    }

    /** 格子贴图左上角的屏幕坐标 {x, y}；读不到本体排版时为 null。 */
    public static double[] outlineOriginOf(int originX, int originY, ResearchHex hex, float scale) {
        ResearchTableView.Point p = hex == null ? null : ResearchTableView.pixel(hex);
        if (p == null) return null;
        return new double[]{originX + (SPRITE_X + p.x()) * scale, originY + (SPRITE_Y + p.y()) * scale};
    }

    /** 以 (cx, cy) 为中心的格子轮廓（本体 cellOutline 按缩放展开），每点 {x, y}。 */
    public static double[][] cellShape(double cx, double cy, float scale) {
        return cellShapeInset(cx, cy, scale, 0.0);
    }

    /** 同 {@link #cellShape}，但每个顶点向中心收进 inset 像素。 */
    public static double[][] cellShapeInset(double cx, double cy, float scale, double inset) {
        List<ResearchTableView.Point> outline = ResearchTableView.cellOutline();
        double[][] poly = new double[outline.size()][];
        for (int i = 0; i < poly.length; i++) {
            double dx = (outline.get(i).x() - HALF) * scale;
            double dy = (outline.get(i).y() - HALF) * scale;
            double len = Math.hypot(dx, dy);
            // A vertex closer to the centre than the inset collapses onto the centre.
            double k = len == 0 ? 0 : Math.max(0.0, len - inset) / len;
            poly[i] = new double[]{cx + dx * k, cy + dy * k};
        }
        return poly;
    }
}
