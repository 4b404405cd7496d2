/*
 * Draws a pulsing outline around the research node named by BookPrereqHighlight once a browser
 * screen has finished rendering. renderHighlight reads the navigation and its view through
 * BookPrereqReflectionSupport and finds the node. It then turns the node's book position into
 * screen coordinates from the clamped pan and the screen origin. Any missing piece ends the draw
 * with no output.
 */
package com.github.dalvitor.client;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;

import tc4revival.research.ResearchBookNavigation;
import tc4revival.research.ResearchBrowser;

public final class BookPrereqRenderOverlay {
    private BookPrereqRenderOverlay() {
    }

    public static void onScreenRender(ScreenEvent.Render.Post event) {
        Screen screen = event.getScreen();
        if (!BookPrereqBridge.isBrowserScreen(screen)) return;
        renderHighlight(event, screen);
    }

    private static void renderHighlight(ScreenEvent.Render.Post event, Screen screen) {
        long now = System.currentTimeMillis();
        double pulse = BookPrereqHighlight.pulse(now);
        // A negative pulse ends the draw before any screen state is read.
        if (pulse < 0) return;

        String key = BookPrereqHighlight.currentKey();
        if (key == null || key.isEmpty()) return;

        ResearchBookNavigation nav = BookPrereqReflectionSupport.tryReadNavigation(screen);
        if (nav == null) return;

        Optional<ResearchBrowser.View> viewOpt = BookPrereqReflectionSupport.safeView(nav);
        if (viewOpt.isEmpty()) return;

        ResearchBrowser.View view = viewOpt.get();
        ResearchBrowser.Node target = null;
        for (ResearchBrowser.Node node : view.nodes()) {
            if (node.research().key().equals(key)) {
                target = node;
                break;
            }
        }
        if (target == null) return;

        // The pan is clamped to the view bounds, then floored to whole pixels before it is
        // subtracted from node positions.
        int offsetX = (int) Math.floor(view.bounds().clampX(nav.panX()));
        int offsetY = (int) Math.floor(view.bounds().clampY(nav.panY()));

        int screenLeft = BookPrereqReflectionSupport.tryReadScreenLeft(screen);
        int screenTop = BookPrereqReflectionSupport.tryReadScreenTop(screen);
        // Either reader returns -1 when its field is missing or unreadable, so a negative value
        // here means the origin is unknown.
        if (screenLeft < 0 || screenTop < 0) {
            // Fall back to centering the viewport in the scaled window
            Minecraft mc = Minecraft.m_91087_();
            screenLeft = (mc.m_91268_().m_85445_() - view.viewportWidth()) / 2;
            screenTop = (mc.m_91268_().m_85446_() - view.viewportHeight()) / 2;
        }

        // Example: screenLeft 100, target.x 300 and offsetX 250 give x = 100 + 16 + 50 = 166.
        int x = screenLeft + 16 + (target.x() - offsetX);
        int y = screenTop + 17 + (target.y() - offsetY);

        GuiGraphics g = event.getGuiGraphics();
        // The pulse is clamped to 0..1 before scaling, so 0.5 gives alpha 127 and color
        // 0x7FFFD24A.
        int pulseAlpha = (int) (255 * Math.max(0, Math.min(1, pulse)));
        int color = (pulseAlpha << 24) | 0x00FFD24A;
        // The four coordinate boxes are one-pixel strips along the top, bottom, left and right
        // edges of the square from (x-1, y-1) to (x+24, y+24).
        g.m_280509_(x - 1, y - 1, x + 24, y, color);
        g.m_280509_(x - 1, y + 23, x + 24, y + 24, color);
        g.m_280509_(x - 1, y, x, y + 23, color);
        g.m_280509_(x + 23, y, x + 24, y + 23, color);
    }
}
