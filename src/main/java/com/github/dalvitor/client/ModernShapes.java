/*
 * Builds rounded rectangles, borders, pills, gradients, glow outlines and progress bars from
 * axis-aligned filled strips on GuiGraphics. There is no curve drawing: the rounding comes from
 * leaving edge pixels unfilled. The colour helpers at the end work on packed ARGB ints. The
 * drawing methods call these helpers for gradient rows, and callers use them to derive alpha
 * variants of palette colours. Shapes smaller than the rounding needs fall back to a plain
 * rectangle or frame.
 */
package com.github.dalvitor.client;

import net.minecraft.client.gui.GuiGraphics;

public final class ModernShapes {
    private ModernShapes() {}
    /** 圆角半径（像素）。2 即克制的细微圆角，不做胶囊。 */
    public static final int RADIUS = 2;
    public static final float LERP_SPEED = 0.2F;
  
    /**
     * 实心圆角矩形：上下各一行缩进 RADIUS 的窄带、其内各一行缩进 1 的窄带 + 中间主体．
     */
    public static void roundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Zero or negative sizes draw nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        // Below 3×RADIUS (6 px at radius 2), the inset bands would collapse, so a plain square
        // rectangle is drawn instead.
        if (w < RADIUS * 3 || h < RADIUS * 3) {
            g.m_280509_(x, y, x + w, y + h, color);
            return;
        }
        final int x2 = x + w;
        final int y2 = y + h;
        // 上下带
        g.m_280509_(x + RADIUS, y, x2 - RADIUS, y + 1, color);
        g.m_280509_(x + RADIUS, y2 - 1, x2 - RADIUS, y2, color);
        // The second bands are inset by 1 and cover rows y+1 to y+RADIUS. With RADIUS 2, this
        // leaves one missing pixel in each corner of the top and bottom rows.
        g.m_280509_(x + 1, y + 1, x2 - 1, y + RADIUS, color);
        g.m_280509_(x + 1, y2 - RADIUS, x2 - 1, y2 - 1, color);
        // 中间主体（贯穿宽度）
        g.m_280509_(x, y + RADIUS, x2, y2 - RADIUS, color);
    }

    /**
     * 圆角矩形边框（1px）：与 {@link #roundedRect} 对称，用于面板/卡片的细描边
     * 仍是圆角，与圆角填充一致，不割裂．
     */
    public static void roundedBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // Small boxes get a square 1 px frame made of the four full edges, matching roundedRect's
        // fallback.
        if (w < RADIUS * 3 || h < RADIUS * 3) {
            g.m_280509_(x, y, x + w, y + 1, color);
            g.m_280509_(x, y + h - 1, x + w, y + h, color);
            g.m_280509_(x, y, x + 1, y + h, color);
            g.m_280509_(x + w - 1, y, x + w, y + h, color);
            return;
        }
        final int x2 = x + w;
        final int y2 = y + h;
        g.m_280509_(x + RADIUS, y, x2 - RADIUS, y + 1, color);
        g.m_280509_(x + RADIUS, y2 - 1, x2 - RADIUS, y2, color);
        // The straight edges stop RADIUS short of each corner. The four single-pixel squares below
        // fill the diagonal step between them.
        g.m_280509_(x, y + RADIUS, x + 1, y2 - RADIUS, color);
        g.m_280509_(x2 - 1, y + RADIUS, x2, y2 - RADIUS, color);
        g.m_280509_(x + 1, y + 1, x + RADIUS, y + RADIUS, color);
        g.m_280509_(x2 - RADIUS, y + 1, x2 - 1, y + RADIUS, color);
        g.m_280509_(x + 1, y2 - RADIUS, x + RADIUS, y2 - 1, color);
        g.m_280509_(x2 - RADIUS, y2 - RADIUS, x2 - 1, y2 - 1, color);
    }

    /**
     * 胶囊（全圆角）：中心带左右各缩进 h / 2，上下再补 1px 边带，两端补满到中心带．
     */
    public static void pill(GuiGraphics g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (h < 3 || w < 6) {
            g.m_280509_(x, y, x + w, y + h, color);
            return;
        }
        // Half the height, floored: h = 9 gives r = 4, so the full-height centre band spans from
        // x+4 to x2-4.
        final int r = h / 2;
        final int x2 = x + w;
        final int y2 = y + h;
        g.m_280509_(x + r, y, x2 - r, y2, color);
        g.m_280509_(x + 1, y, x2 - 1, y + 1, color);
        g.m_280509_(x + 1, y2 - 1, x2 - 1, y2, color);
        // Combined with the centre band and the 1 px top and bottom rows, these side blocks leave
        // only the four corner pixels unpainted.
        g.m_280509_(x, y + 1, x + r, y2 - 1, color);
        g.m_280509_(x2 - r, y + 1, x2, y2 - 1, color);
    }

    /**
     * 垂直线性渐变：自上而下从 {@code top} 线性过渡到 {@code bottom}．
     * 每一行按 0→1 的行位置插值 ARGB 四通道．
     */
    public static void vGradient(GuiGraphics g, int x1, int y1, int x2, int y2,
                                 int top, int bottom) {
        int h = y2 - y1;
        if (h <= 0 || x2 <= x1) {
            return;
        }
        for (int i = 0; i < h; i++) {
            // Each row gets t = i/(h-1), so h = 3 gives t = 0, 0.5 and 1, with the last row
            // exactly at bottom. A single row uses t = 0, which avoids dividing by zero.
            float t = (h == 1) ? 0f : (float) i / (float) (h - 1);
            g.m_280509_(x1, y1 + i, x2, y1 + i + 1, lerpColor(top, bottom, t));
        }
    }

    /** 水平线性渐变：自左向右从 {@code left} 过渡到 {@code right}（用于强调条等） */
    public static void hGradient(GuiGraphics g, int x1, int y1, int x2, int y2,
                                 int left, int right) {
        int w = x2 - x1;
        if (w <= 0 || y2 <= y1) {
            return;
        }
        for (int i = 0; i < w; i++) {
            // Each column gets t = i/(w-1), so w = 3 gives 0, 0.5 and 1. A single column takes the
            // left colour.
            float t = (w == 1) ? 0f : (float) i / (float) (w - 1);
            g.m_280509_(x1 + i, y1, x1 + i + 1, y2, lerpColor(left, right, t));
        }
    }

    /**
     * 氛围光 glow 描边：在 1px 边框外再绘一圈半透明边框，形成轻微辉光．
     * 外圈 alpha 为 {@code alpha} 的一半．
     */
    public static void glowBorder(GuiGraphics g, int x, int y, int w, int h, int color, int alpha) {
        // The outer ring is 1 px larger on every side and uses half the alpha, floored by integer
        // division: 0x80 gives 0x40, and 1 gives 0.
        roundedBorder(g, x - 1, y - 1, w + 2, h + 2, withAlpha(color, alpha / 2));
        roundedBorder(g, x, y, w, h, withAlpha(color, alpha));
    }

    /**
     * 扁进度条：背景底 + 前景一段．
     * {@code value ∈ [0,1]} 决定前景宽度比例．
     */
    public static void progressBar(GuiGraphics g, int x, int y, int w, int h,
                                   float value, int bg, int fg) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.m_280509_(x, y, x + w, y + h, bg);
        // value is clamped to [0,1] before scaling. w = 50 and value 0.33 give 16.5, which rounds
        // to a 17 px fill.
        float v = Math.max(0f, Math.min(1f, value));
        int fillW = Math.round(w * v);
        if (fillW > 0) {
            g.m_280509_(x, y, x + fillW, y + h, fg);
        }
    }

    public static int lerpColor(int from, int to, float t) {
        // Values of t outside (0,1) return an endpoint unchanged, so callers may pass unclamped
        // fractions.
        if (t <= 0f) return from;
        if (t >= 1f) return to;
        int a = lerpByte((from >>> 24) & 0xFF, (to >>> 24) & 0xFF, t);
        int r = lerpByte((from >>> 16) & 0xFF, (to >>> 16) & 0xFF, t);
        int gg = lerpByte((from >>> 8) & 0xFF, (to >>> 8) & 0xFF, t);
        int b = lerpByte(from & 0xFF, to & 0xFF, t);
        // a is shifted by 24 without masking, which is safe here because lerpByte stays within
        // 0..255 when both ends do.
        return (a << 24) | (r << 16) | (gg << 8) | b;
    }

    private static int lerpByte(int from, int to, float t) {
        // The cast truncates toward zero: lerping 0 to 255 at t = 0.5 gives 127.5, which becomes
        // 127.
        return (int) (from + (to - from) * t);
    }

    /** 给任意颜色套上指定 alpha（0xRRGGBB → 0xAARRGGBB） */
    public static int withAlpha(int argb, int alpha) {
        // Alpha is clamped to 0..255, so 300 becomes 255 and -5 becomes 0. Any alpha already in
        // argb is discarded.
        int a = Math.max(0, Math.min(255, alpha));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /** 提取颜色 alpha 通道 */
    public static int alphaOf(int argb) {
        return (argb >>> 24) & 0xFF;
    }

    /** 渐入渐出：按因子缩放颜色的 alpha 通道，RGB 不变 */
    public static int fade(int argb, float factor) {
        // A factor of 0.5 on alpha 0x80 gives 0x40. Factors above 1 can raise alpha only up to
        // 255.
        int a = (int) (alphaOf(argb) * factor);
        return withAlpha(argb, Math.max(0, Math.min(255, a)));
    }

}
