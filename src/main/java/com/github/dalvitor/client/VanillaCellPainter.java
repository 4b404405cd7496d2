/*
 * Draws trace cells with the research table screen's own hex textures by calling two of its static
 * methods through reflection. available looks them up once and caches the result. texturesReady
 * separately checks that both textures can be found and retries on a frame interval until they
 * can. Each drawing method returns false when it could not draw, which lets callers use vector
 * polygons instead.
 */
package com.github.dalvitor.client;

import com.github.dalvitor.DalviTorResearch;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class VanillaCellPainter {
    private VanillaCellPainter() {
    }

    private static Method textureMethod;
    private static Method uvQuadMethod;
    /**
     * Null means the lookup has not run yet.
     */
    private static Boolean available;
    private static Boolean texturesReady;

    public static synchronized boolean available() {
        if (available != null) {
            return available;
        }
        // A failure is cached as FALSE and never retried, so all later drawing calls return false
        // at once.
        try {
            Class<?> screen = Class.forName("tc4revival.client.ResearchTableScreen");
            textureMethod = screen.getDeclaredMethod("texture", String.class);
            textureMethod.setAccessible(true);
            uvQuadMethod = screen.getDeclaredMethod("uvQuad", GuiGraphics.class, ResourceLocation.class,
                    double.class, double.class, float.class, float.class, float.class, float.class, float.class, float.class,
                    int.class, float.class, boolean.class);
            uvQuadMethod.setAccessible(true);
            available = Boolean.TRUE;
            DalviTorResearch.LOGGER.info("[DalviTor] 轨迹格子绘制：使用本体像素贴图（gui/hex1、gui/hex2）");
        } catch (ReflectiveOperationException | RuntimeException e) {
            available = Boolean.FALSE;
            DalviTorResearch.LOGGER.warn("[DalviTor] 轨迹格子绘制：本体方法不可用（{}），退回矢量多边形", e.toString());
        }
        return available;
    }

    public static ResourceLocation texture(String path) {
        if (!available()) {
            return null;
        }
        try {
            // Invoked with a null target, as a static method; any result that is not a
            // ResourceLocation becomes null.
            Object o = textureMethod.invoke(null, path);
            return o instanceof ResourceLocation rl ? rl : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public static boolean uvQuad(GuiGraphics g, ResourceLocation tex, double x, double y, float w, float h,
                                 float uMin, float uMax, float vMin, float vMax, int argb, float alpha, boolean glow) {
        if (!available() || tex == null || g == null) {
            return false;
        }
        try {
            // Returns true only when the invoke itself did not throw.
            uvQuadMethod.invoke(null, g, tex, x, y, w, h, uMin, uMax, vMin, vMax, argb, alpha, glow);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    public static boolean drawPlainCell(GuiGraphics g, double ox, double oy, int c) {
        if (!texturesReady()) {
            return false;
        }
        // Maps the whole texture onto a 16x16 quad at a quarter alpha, while the highlight version
        // below uses full alpha and the second texture.
        return uvQuad(g, texture("gui/hex1"), ox, oy, 16f, 16f, 0f, 1f, 0f, 1f, c, 0.25f, false);
    }

    public static boolean drawHighlightCell(GuiGraphics g, double ox, double oy, int c) {
        if (!texturesReady()) {
            return false;
        }
        return uvQuad(g, texture("gui/hex2"), ox, oy, 16f, 16f, 0f, 1f, 0f, 1f, c, 1f, false);
    }

    public static boolean textureExists(String path) {
        ResourceLocation rl = texture(path);
        if (rl == null) {
            return false;
        }
        try {
            // Counts as present when this lookup returns non-null, and a thrown exception counts
            // as missing.
            return Minecraft.m_91087_().m_91097_().m_118506_(rl) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Starts at -1000 so the first check at frame 0 passes the 120-frame gap.
     */
    private static int lastRetryFrame = -1000;

    // Checks the textures at most once per 120 frames until they are found
    public static synchronized boolean texturesReady() {
        if (texturesReady != null) {
            return texturesReady;
        }
        int frame = 0;
        try {
            // If this read throws, the frame stays 0.
            frame = (int) Minecraft.m_91087_().m_91296_();
        } catch (RuntimeException ignored) {}
        if (frame - lastRetryFrame < 120) {
            return false;
        }
        lastRetryFrame = frame;
        boolean ok = textureExists("gui/hex1") && textureExists("gui/hex2");
        // Only success is cached; a failure leaves null so a later call checks again, for example
        // a failure at frame 500 allows the next check at frame 620.
        texturesReady = ok ? Boolean.TRUE : null;
        if (!ok) {
            DalviTorResearch.LOGGER.info("[DalviTor] 本体格子贴图尚未就绪，轨迹格子先退回矢量多边形（稍后重试）");
        } else {
            DalviTorResearch.LOGGER.info("[DalviTor] 本体格子贴图已就绪，轨迹格子使用原版像素贴图");
        }
        return ok;
    }
}
