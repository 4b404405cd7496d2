// Stand-in for blaze3d's RenderSystem: render state calls, which do nothing here.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    /**
     * Empty here, so nothing is clipped, whereas RenderSystem limits drawing to the rectangle;
     * every method of this stub is likewise a no-op.
     */
    public static void enableScissor(int x, int y, int width, int height) {}

    public static void disableScissor() {}

    public static void enableBlend() {}

    public static void defaultBlendFunc() {}

    public static void disableDepthTest() {}

    public static void enableDepthTest() {}
}
