/*
 * Keeps the latest solve plan received from the network and draws it over the research table
 * screen, either as coloured cells linked to their planned neighbours or as a small draggable
 * summary panel. accept stores the packet with its arrival time, and hasPlan and current treat it
 * as usable for only 30 seconds after that. onScreenRender runs after the screen has drawn and
 * picks the mode from the fullOverlay flag. The mouse handlers forward to the floating panel only
 * in panel mode while a plan is live. All state is static, and the plan fields are volatile.
 */
package com.github.dalvitor.client;

import com.github.dalvitor.network.Msg;
import com.github.dalvitor.network.SolvePlanPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;

import tc4revival.aspect.AspectCatalog;
import tc4revival.aspect.TCAspects;
import tc4revival.client.ResearchTableScreen;
import tc4revival.client.ResearchTableView;
import tc4revival.research.ResearchHex;

public final class SolvePreviewOverlay {

    private SolvePreviewOverlay() {
    }

    /**
     * Used for a non-synthesized cell whenever its aspect colour cannot be found.
     */
    private static final int OUTLINE_FALLBACK = 0xFFB8F0FF;
    private static final int LINK_COLOR = 0xFFF0F4F8;

    private static final int PANEL_BG = 0xE0101A22;
    private static final int PANEL_EDGE = 0x80B8F0FF;
    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int BODY_COLOR = 0xFFE8EDF2;
    private static final int SUBTLE_COLOR = 0xFFA8B4C0;

    private static final int SYNTH_COLOR = 0xFFFFAA7F;

    private static final int HEX_X_OFFSET = 169;
    private static final int HEX_Y_OFFSET = 83;

    // A received plan is shown for this long before it is treated as stale
    private static final long TTL_MS = 30000L;

    private static float layoutScaleOf(Screen screen) {
        return VanillaLayout.scale(screen);
    }

    private static int originXOf(Screen screen) {
        return VanillaLayout.originX(screen);
    }

    private static int originYOf(Screen screen) {
        return VanillaLayout.originY(screen);
    }


    /**
     * Set together with receivedAtMs by accept and cleared together by clear; null means nothing
     * to show.
     */
    private static volatile SolvePlanPacket plan;
    private static volatile long receivedAtMs;
    private static volatile boolean fullOverlay = false;

    private static final FloatingPanel PANEL = new FloatingPanel(FloatingPanel.Slot.PREVIEW);


    /**
     * A null or empty packet clears the old plan instead of being stored.
     */
    public static void accept(SolvePlanPacket packet) {
        if (packet == null || packet.isEmpty()) {
            clear();
            return;
        }
        plan = packet;
        receivedAtMs = System.currentTimeMillis();
    }

    public static void clear() {
        plan = null;
        receivedAtMs = 0L;
    }

    public static boolean hasPlan() {
        // Read into a local once so the null and empty checks both test the same packet even if
        // accept or clear runs in between.
        var p = plan;
        if (p == null || p.isEmpty()) {
            return false;
        }
        long age = System.currentTimeMillis() - receivedAtMs;
        // A negative age, from the clock going backwards, also counts as stale; for example,
        // received at 1000 and checked at 31001 gives 30001, which is over 30000 and hides the
        // plan.
        return age >= 0 && age <= TTL_MS;
    }

    public static void toggleFullOverlay() {
        fullOverlay = !fullOverlay;
        SoundFx.click();
    }

    public static boolean isFullOverlay() {
        return fullOverlay;
    }

    public static SolvePlanPacket current() {
        return hasPlan() ? plan : null;
    }


    public static void onScreenRender(ScreenEvent.Render.Post event) {
        Screen screen = event.getScreen();
        // Nothing is drawn on any other screen.
        if (!(screen instanceof ResearchTableScreen)) {
            return;
        }
        SolvePlanPacket p = current();
        if (p == null) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        if (fullOverlay) {
            renderFullOverlay(g, screen, p);
        } else {
            renderMiniPanel(g, screen, p);
        }
    }

    private static void renderFullOverlay(GuiGraphics g, Screen screen, SolvePlanPacket p) {
        List<ResearchTableView.Point> outline = ResearchTableView.cellOutline();
        // Fewer than three outline points cannot make a cell shape, so nothing is drawn.
        if (outline == null || outline.size() < 3) {
            return;
        }
        int originX = originXOf(screen);
        int originY = originYOf(screen);
        // Returns when either origin coordinate is negative.
        if (originX < 0 || originY < 0) {
            return;
        }
        float scale = layoutScaleOf(screen);
        AspectCatalog catalog = catalogOrNull();
        for (SolvePlanPacket.Placement placement : p.placements()) {
            ResearchHex hex = new ResearchHex(placement.q(), placement.r());
            double[] origin = BoardGeometry.outlineOriginOf(originX, originY, hex, scale);
            double[] center = BoardGeometry.centerOf(originX, originY, hex, scale);
            if (origin == null || center == null) {
                continue;
            }
            // Synthesized placements always use the fixed orange, and others use their aspect's
            // colour.
            int color = placement.synthesized() ? SYNTH_COLOR : colorFor(catalog, placement.tag());
            drawCell(g, origin, center, scale, color, placement.synthesized());
        }
        // Link each planned cell to every planned neighbour
        for (SolvePlanPacket.Placement placement : p.placements()) {
            ResearchHex hex = new ResearchHex(placement.q(), placement.r());
            double[] from = BoardGeometry.centerOf(originX, originY, hex, scale);
            if (from == null) {
                continue;
            }
            for (int dir = 0; dir < 6; dir++) {
                ResearchHex neighbor = hex.neighbor(dir);
                // Links only to neighbours that are themselves placements, so each adjacent pair
                // gets two lines, one drawn from each end.
                if (find(p, neighbor.q(), neighbor.r()) == null) {
                    continue;
                }
                double[] to = BoardGeometry.centerOf(originX, originY, neighbor, scale);
                if (to == null) {
                    continue;
                }
                // Centres are rounded to whole pixels, and the line is 1 pixel wide.
                HexCellRenderer.drawInkLine(g, (int) Math.round(from[0]), (int) Math.round(from[1]),
                        (int) Math.round(to[0]), (int) Math.round(to[1]), 1);
            }
        }
    }

    /**
     * Linear scan that returns the first placement at (q, r), or null when none is there.
     */
    private static SolvePlanPacket.Placement find(SolvePlanPacket p, int q, int r) {
        for (SolvePlanPacket.Placement placement : p.placements()) {
            if (placement.q() == q && placement.r() == r) {
                return placement;
            }
        }
        return null;
    }

    private static void drawCell(GuiGraphics g, double[] origin, double[] center, float scale, int color,
            boolean synthesized) {
        HexCellRenderer.drawCell(g, origin, center, scale, color, synthesized);
    }

    private static void renderMiniPanel(GuiGraphics g, Screen screen, SolvePlanPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a font the text cannot be measured or drawn, so the panel is skipped.
        if (mc.f_91062_ == null) {
            return;
        }
        SolvePlanPacket.Summary s = p.summary();
        String title = Msg.translatable("dalvitor.preview.title").getString();
        String line1 = Msg.translatable("dalvitor.preview.steps", s.totalSteps(), s.placeCount(),
                s.combineCount()).getString();
        String line2 = Msg.translatable("dalvitor.preview.aspects", s.distinctAspects(),
                s.totalAspects()).getString();
        String line3 = Msg.translatable("dalvitor.preview.ink", s.inkCost(), s.elapsedMs()).getString();
        int pad = 5;
        int lineH = 11;
        // The width is the widest of the four lines plus padding on both sides.
        int w = Math.max(Math.max(mc.f_91062_.m_92895_(title), mc.f_91062_.m_92895_(line1)),
                Math.max(mc.f_91062_.m_92895_(line2), mc.f_91062_.m_92895_(line3))) + pad * 2;
        // Four 11-pixel rows plus 5 pixels of padding top and bottom, minus 2, gives 52.
        int h = lineH * 4 + pad * 2 - 2;
        // The size and the screen's width and height go to the panel first, and the position is
        // read back from it afterwards.
        PANEL.setSize(w, h, screen.f_96543_, screen.f_96544_);
        int x = PANEL.x();
        int y = PANEL.y();
        ModernShapes.roundedRect(g, x, y, w, h, PANEL_BG);
        ModernShapes.roundedBorder(g, x, y, w, h, PANEL_EDGE);
        // Draws a 1-pixel dot in the top-left corner in the title colour.
        g.m_280509_(x + 2, y + 2, x + 3, y + 3, TITLE_COLOR);
        g.m_280056_(mc.f_91062_, title, x + pad, y + pad, TITLE_COLOR, false);
        g.m_280056_(mc.f_91062_, line1, x + pad, y + pad + lineH, BODY_COLOR, false);
        g.m_280056_(mc.f_91062_, line2, x + pad, y + pad + lineH * 2, BODY_COLOR, false);
        g.m_280056_(mc.f_91062_, line3, x + pad, y + pad + lineH * 3, SUBTLE_COLOR, false);
    }

    public static boolean onMousePress(double mx, double my) {
        // Returns false when the overlay is full or there is no live plan, so the press is not
        // treated as handled.
        if (!fullOverlay && hasPlan()) {
            return PANEL.onMousePress(mx, my);
        }
        return false;
    }

    public static boolean onMouseDrag(double mx, double my, int screenW, int screenH) {
        if (!fullOverlay && hasPlan()) {
            return PANEL.onMouseDrag(mx, my, screenW, screenH);
        }
        return false;
    }

    public static boolean onMouseRelease() {
        if (!fullOverlay && hasPlan()) {
            return PANEL.onMouseRelease();
        }
        return false;
    }

    private static int colorFor(AspectCatalog catalog, String tag) {
        if (catalog == null || tag == null) {
            return OUTLINE_FALLBACK;
        }
        try {
            // ORing in 0xFF000000 makes the aspect colour fully opaque, so 0x3366CC becomes
            // 0xFF3366CC; a missing aspect or a thrown exception gives the fallback.
            return catalog.find(tag).map(a -> a.color() | 0xFF000000).orElse(OUTLINE_FALLBACK);
        } catch (RuntimeException ignored) {
            return OUTLINE_FALLBACK;
        }
    }

    private static AspectCatalog catalogOrNull() {
        try {
            // Any runtime exception from the lookup yields null, which makes colorFor use the
            // fallback colour.
            return TCAspects.catalog();
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
