/*
 * Replays a server-sent solve trace on the client over the research-table screen. accept stores a
 * packet and resets the cursor, and the step, restart and end methods move that cursor inside the
 * received steps. The post-render handler draws the board overlay (reference grid, path lines,
 * past cells, current cell) and the draggable control bar. Mouse handlers hit-test the step
 * buttons first and then the bar's title strip for dragging. The trace, cursor and bar offsets are
 * static state shared by all of these, and the bar geometry is computed in both renderControlBar
 * and barBounds, so the two must stay identical for clicks to match what is drawn.
 */
package com.github.dalvitor.client;

import com.github.dalvitor.DalviTorResearch;
import com.github.dalvitor.network.Msg;
import com.github.dalvitor.network.SolveTracePacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;

import tc4revival.aspect.AspectCatalog;
import tc4revival.aspect.TCAspects;
import tc4revival.client.ResearchTableScreen;
import tc4revival.client.ResearchTableView;
import tc4revival.research.ResearchHex;

/**
 * Minimal client-side solve-trace visualisation.
 *
 * <p>Displays an arrow overlay on the research-table hex grid and a small
 * draggable control bar for step-by-step replay.</p>
 */
public final class SolveTraceReplay {
    /**
     * HEX_X_OFFSET and HEX_Y_OFFSET are not read in this class; logVanillaAlignment uses its own
     * literals.
     */
    private static final int HEX_X_OFFSET = 169;
    private static final int HEX_Y_OFFSET = 83;

    /**
     * Packed colours for the control bar's panel, text and progress bar; PAST_COLOR is also used,
     * with a lowered alpha from withAlpha, for past cells and their step numbers.
     */
    private static final int PANEL_BG = 0xE0101A22;
    private static final int PANEL_EDGE = 0x80B8F0FF;
    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int BODY_COLOR = 0xFFE8EDF2;
    private static final int SUBTLE_COLOR = 0xFFA8B4C0;
    private static final int CURRENT_COLOR = 0xFFFFFFFF;
    private static final int PAST_COLOR = 0xFF7FD4E8;
    private static final int BAR_BG = 0x40606A76;
    private static final int BAR_FG = 0xFF7FD4E8;
    /** Colour of the diagnostic line at the bottom of the control bar. */
    private static final int DIAG_COLOR = 0xFF7FD1FF;

    // ==================================================================
    // State
    // ==================================================================

    /** Control-bar screen-space offset from default anchor; user-draggable. */
    private static int barOffX = Integer.MIN_VALUE;
    /**
     * barOffX starts at Integer.MIN_VALUE as a sentinel for "not yet placed"; the first layout
     * replaces it with a centred value. barOffY counts upward from the bottom edge: the bar's top
     * is computed as f_96544_ - h - barOffY, and 8 is also the value resetBarPosition restores.
     */
    private static int barOffY = 8;
    /**
     * The drag fields snapshot the mouse position and both offsets at press time; onBarDrag
     * recomputes the offsets from this snapshot on every event instead of adding up deltas.
     */
    private static boolean barDragging = false;
    private static double dragStartX;
    private static double dragStartY;
    private static int dragStartOffX;
    private static int dragStartOffY;

    /**
     * Readers that need the packet for a whole operation (onScreenRender, totalSteps, barBounds,
     * diagnosticReport) copy it into a local first, so they keep one packet even if accept or
     * clear replaces it meanwhile.
     */
    private static volatile SolveTracePacket trace;
    private static volatile int cursor;          // 0-based index of the current step
    /**
     * Set by accept and cleared by clear; isActive also requires a non-null, non-empty trace, so
     * this flag alone never makes the overlay draw.
     */
    private static volatile boolean active;

    /** One-shot guard for the rendering diagnostic log. */
    private static boolean diagLogged = false;

    /**
     * Shared by renderControlBar and stepButtonBounds; both derive button positions from it with
     * the same formula.
     */
    private static final int STEP_BTN_SIZE = 11;

    /**
     * Static-only holder; all state lives in the static fields above.
     */
    private SolveTraceReplay() {
    }

    // ==================================================================
    // Lifecycle
    // ==================================================================

    public static void accept(SolveTracePacket packet) {
        // A null or empty packet ends any running replay instead of being stored, so every stored
        // trace has at least one step.
        if (packet == null || packet.isEmpty()) {
            clear();
            return;
        }
        // A new trace always starts at step 0, and diagLogged is reset so the render diagnostic
        // logs once again for this trace.
        trace = packet;
        cursor = 0;
        active = true;
        diagLogged = false;
        // Reading steps().get(0) cannot fail here because empty packets returned above.
        DalviTorResearch.LOGGER.info(
                "[DalviTor] 收到解算轨迹：{} 步（总 {} 步{}），首格 q={} r={} tag={}",
                packet.steps().size(),
                packet.summary().totalSteps(),
                packet.summary().truncated() ? "，已截断" : "",
                packet.steps().get(0).q(),
                packet.steps().get(0).r(),
                packet.steps().get(0).tag());
    }

    /**
     * Bar position, drag state and diagLogged are left as they are, so the bar keeps its dragged
     * position across traces.
     */
    public static void clear() {
        trace = null;
        cursor = 0;
        active = false;
    }

    /**
     * The visual toggles are owned by TraceVisualToggle; this class only forwards to it and keeps
     * no copy of the flags.
     */
    public static boolean toggleHexLabels() {
        return TraceVisualToggle.toggleHexLabels();
    }

    public static boolean isShowHexLabels() {
        return TraceVisualToggle.hexLabelsEnabled();
    }

    public static boolean toggleBoardVisuals() {
        return TraceVisualToggle.toggleBoardVisuals();
    }

    public static boolean isBoardVisualsEnabled() {
        return TraceVisualToggle.boardVisualsEnabled();
    }

    public static boolean isActive() {
        return active && trace != null && !trace.isEmpty();
    }

    public static int cursor() {
        return cursor;
    }

    /**
     * Counts the steps actually received, which can be fewer than summary().totalSteps() shown in
     * the step line when the summary reports truncation.
     */
    public static int totalSteps() {
        SolveTracePacket t = trace;
        return t == null ? 0 : t.steps().size();
    }

    /**
     * Re-shows the panel even at the last step; the cursor only moves, and the click only sounds,
     * when a later step exists. With 5 steps and the cursor at 4, nothing moves and no sound
     * plays.
     */
    public static void stepForward() {
        if (!isActive()) return;
        TraceVisualToggle.setPanelVisible(true);
        if (cursor < trace.steps().size() - 1) {
            cursor++;
            SoundFx.click();
        }
    }

    /**
     * Mirror of stepForward: at cursor 0 the panel is shown but the cursor and sound are
     * unchanged.
     */
    public static void stepBack() {
        if (!isActive()) return;
        TraceVisualToggle.setPanelVisible(true);
        if (cursor > 0) {
            cursor--;
            SoundFx.click();
        }
    }

    /**
     * Unlike the step methods, restart and jumpToEnd do not force the panel visible.
     */
    public static void restart() {
        if (!isActive()) return;
        cursor = 0;
        SoundFx.click();
    }

    public static void jumpToEnd() {
        if (!isActive()) return;
        // The Math.max keeps the cursor at 0 rather than -1 if the step list were empty.
        cursor = Math.max(0, trace.steps().size() - 1);
        SoundFx.click();
    }

    public static void close() {
        // The click only sounds when a replay was running, so closing twice is silent the second
        // time.
        if (active) SoundFx.click();
        clear();
    }

    // ==================================================================
    // Render
    // ==================================================================

    /** Draws the board overlay and the control bar on top of the research table screen. */
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        Screen screen = event.getScreen();
        // The overlay is drawn only on the research-table screen while a trace is active; every
        // other screen is left untouched.
        if (!(screen instanceof ResearchTableScreen) || !isActive()) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        // One local copy feeds both draws so the board and the bar show the same packet in a
        // frame.
        SolveTracePacket t = trace;
        if (TraceVisualToggle.boardVisualsEnabled()) {
            renderTraceOnBoard(g, screen, t);
        }
        if (TraceVisualToggle.panelVisible()) {
            renderControlBar(g, screen, t);
        }
    }

    /** Step buttons are checked first; the drag handle is the title bar only. */
    public static boolean onMousePress(Screen screen, double mouseX, double mouseY) {
        // Buttons are tested before the drag strip, so a click on a button inside the title strip
        // steps the trace rather than starting a drag.
        if (!(screen instanceof ResearchTableScreen) || !isActive()) return false;
        if (clickStepButton(screen, mouseX, mouseY)) return true;
        return onBarPress(screen, mouseX, mouseY);
    }

    public static boolean onMouseDrag(Screen screen, double mouseX, double mouseY) {
        // Drag and release events are consumed only while a bar drag is in progress; otherwise
        // they pass through to the screen.
        if (!isBarDragging()) return false;
        onBarDrag(screen, mouseX, mouseY);
        return true;
    }

    public static boolean onMouseRelease(Screen screen) {
        if (!isBarDragging()) return false;
        onBarRelease();
        return true;
    }

    public static void onMouseButtonPressed(ScreenEvent.MouseButtonPressed.Pre event) {
        // Cancelling the event keeps the research screen underneath from also acting on a click
        // the bar handled.
        if (onMousePress(event.getScreen(), event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
        }
    }

    public static void onMouseDragged(ScreenEvent.MouseDragged.Pre event) {
        if (onMouseDrag(event.getScreen(), event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
        }
    }

    public static void onMouseButtonReleased(ScreenEvent.MouseButtonReleased.Pre event) {
        if (onMouseRelease(event.getScreen())) {
            event.setCanceled(true);
        }
    }

    private static void renderTraceOnBoard(GuiGraphics g, Screen screen, SolveTracePacket t) {
        // Every on-board position below comes from BoardGeometry with this origin and scale, so
        // the overlay follows the layout VanillaLayout reports for this screen.
        final int leftPos = originXOf(screen);
        final int topPos = originYOf(screen);
        final float scale = layoutScaleOf(screen);
        catalogOrNull();
        final List<SolveTracePacket.Step> steps = t.steps();
        // isActive already excludes empty traces; this guard keeps the steps.get calls below in
        // range if the method is called on its own.
        if (steps.isEmpty()) return;

        // ---- Diagnostic: log the mapping once per sync so issues can be reported.
        if (!diagLogged) {
            // The flag is set before logging, so the diagnostic runs at most once per accepted
            // trace even if the log statement throws.
            diagLogged = true;
            // The cursor is clamped to the last index before use, so an out-of-range cursor still
            // picks a valid step.
            SolveTracePacket.Step s0 = steps.get(Math.min(cursor, steps.size() - 1));
            double[] c0 = BoardGeometry.centerOf(leftPos, topPos, new ResearchHex(s0.q(), s0.r()), scale);
            DalviTorResearch.LOGGER.info(
                    "[DalviTor] 轨迹渲染诊断：原点=({}, {}) 缩放={} 屏幕={}x{} 步数={} 游标={} 首格=({}, {}) → 屏幕坐标={}",
                    leftPos, topPos, scale, screen.f_96543_, screen.f_96544_,
                    steps.size(), cursor, s0.q(), s0.r(),
                    c0 == null ? "null" : String.format("%.0f,%.0f", c0[0], c0[1]));
            logVanillaAlignment(screen, leftPos, topPos, steps);
        }

        // Translucent overlay: enable blending and disable depth testing;
        // depth testing is re-enabled at the end.
        RenderSystem.enableBlend();
        // Blending lets the translucent fills and reference cells show the board beneath; depth
        // testing is switched off so the lifted overlay is not hidden by depth.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();

        // Push our overlay to Z=200 so it draws above the research screen.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0f, 0f, 200f);
        // The finally block pops the pose pushed above and re-enables depth testing even when a
        // draw throws, so later rendering is not left offset or without depth.
        try {
            // Vanilla reference grid
            renderGridOverlay(g, screen, leftPos, topPos, scale);

            // Connecting lines BEHIND cells
            renderPathLines(g, leftPos, topPos, scale, steps, cursor);

            // Past cells (badge + step number)
            for (int i = 0; i < cursor && i < steps.size(); i++) {
                SolveTracePacket.Step s = steps.get(i);
                ResearchHex hex = new ResearchHex(s.q(), s.r());
                double[] o = BoardGeometry.outlineOriginOf(leftPos, topPos, hex, scale);
                double[] c = BoardGeometry.centerOf(leftPos, topPos, hex, scale);
                // A cell whose geometry cannot be computed is skipped without affecting the
                // remaining steps.
                if (o == null || c == null) continue;
                int pastFill = withAlpha(PAST_COLOR, 150);
                drawCell(g, o, c, scale, pastFill, false);
                // Step number in the lower-right so the order is visible at a glance.
                drawStepNumber(g, c[0], c[1], scale, s.index() + 1, withAlpha(PAST_COLOR, 220));
            }

            // Current cell — bright outline, glow, cross and step number
            if (cursor >= 0 && cursor < steps.size()) {
                SolveTracePacket.Step s = steps.get(cursor);
                ResearchHex hex = new ResearchHex(s.q(), s.r());
                double[] o = BoardGeometry.outlineOriginOf(leftPos, topPos, hex, scale);
                double[] c = BoardGeometry.centerOf(leftPos, topPos, hex, scale);
                if (o != null && c != null) {
                    drawCell(g, o, c, scale, CURRENT_COLOR, true);
                    // Soft glow around the current cell
                    ModernShapes.glowBorder(g,
                            (int) Math.round(c[0]) - 1, (int) Math.round(c[1]) - 1,
                            2, 2, CURRENT_COLOR, 140);
                    // White plus-cross so the active cell is impossible to miss.
                    int cx = (int) Math.round(c[0]);
                    int cy = (int) Math.round(c[1]);
                    // Arm length scales with the layout and has a floor of 4: scale 1 gives
                    // round(6.0) = 6, scale 0.5 gives 3, which is raised to 4.
                    int arm = Math.max(4, Math.round(6.0f * scale));
                    drawLine(g, cx - arm, cy, cx + arm, cy, CURRENT_COLOR);
                    drawLine(g, cx, cy - arm, cx, cy + arm, CURRENT_COLOR);
                    drawStepNumber(g, c[0], c[1], scale, s.index() + 1, CURRENT_COLOR);
                    // Optional debug: show (q,r) to the upper left of the current cell.
                    if (TraceVisualToggle.hexLabelsVisible()) {
                        drawHexLabel(g, c[0], c[1], scale, s.q(), s.r());
                    }
                }
            }
        } finally {
            // Pop the Z offset and re-enable depth testing.
            g.m_280168_().m_85849_();
            RenderSystem.enableDepthTest();
        }
    }

    private static void drawCell(GuiGraphics g, double[] origin, double[] center, float scale, int color, boolean highlight) {
        HexCellRenderer.drawCell(g, origin, center, scale, color, highlight);
    }

    /**
     * Draws every cell of the screen's note grid faintly so the trace can be checked against the
     * real board; keys that are not ResearchHex and cells without geometry are skipped.
     */
    private static void renderGridOverlay(GuiGraphics g, Screen screen, int leftPos, int topPos, float scale) {
        Map<?, ?> grid = vanillaNoteGrid(screen);
        if (grid == null || grid.isEmpty()) return;
        int color = 0x50FFFFFF;
        for (Object key : grid.keySet()) {
            if (!(key instanceof ResearchHex h)) continue;
            double[] o = BoardGeometry.outlineOriginOf(leftPos, topPos, h, scale);
            double[] c = BoardGeometry.centerOf(leftPos, topPos, h, scale);
            if (o == null || c == null) continue;
            HexCellRenderer.drawReferenceCell(g, o, c, scale, color);
        }
    }

    /**
     * Reads the private "note" field by reflection and calls its public no-arg grid(); any
     * failure, or a result that is not a Map, gives null and the reference grid is simply not
     * drawn.
     */
    private static Map<?, ?> vanillaNoteGrid(Screen screen) {
        try {
            Field nf = ResearchTableScreen.class.getDeclaredField("note");
            nf.setAccessible(true);
            Object note = nf.get(screen);
            if (note == null) return null;
            Object gridObj = note.getClass().getMethod("grid").invoke(note);
            return gridObj instanceof Map<?, ?> m ? m : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The number is right-aligned to cx + 6*scale with its top at cy + 8*scale: at scale 1, cx 100
     * and a 6-px-wide "3", x = round(100 + 6 - 6) = 100. The shadow copy is drawn first, one pixel
     * down and right, so the coloured text sits over it.
     */
    private static void drawStepNumber(GuiGraphics g, double cx, double cy, float scale, int number, int color) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91062_ == null) return;
        String s = String.valueOf(number);
        int w = mc.f_91062_.m_92895_(s);
        int x = (int) Math.round(cx + 6f * scale - w);
        int y = (int) Math.round(cy + 8f * scale);
        // Drop-shadow for legibility over ink-heavy backgrounds
        g.m_280056_(mc.f_91062_, s, x + 1, y + 1, 0xB0000000, false);
        g.m_280056_(mc.f_91062_, s, x, y, color, false);
    }

    /** Debug: render {@code (q,r)} in a top-left corner, only when enabled. */
    private static void drawHexLabel(GuiGraphics g, double cx, double cy, float scale, int q, int r) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91062_ == null) return;
        String s = "(" + q + "," + r + ")";
        int w = mc.f_91062_.m_92895_(s);
        int x = (int) Math.round(cx - 7f * scale - w);
        int y = (int) Math.round(cy - 12f * scale);
        g.m_280056_(mc.f_91062_, s, x + 1, y + 1, 0xB0000000, false);
        g.m_280056_(mc.f_91062_, s, x, y, 0xFFFFD700, false);
    }

    /** Ink line with an arrow between consecutive past steps. */
    private static void renderPathLines(GuiGraphics g, int leftPos, int topPos, float scale, List<SolveTracePacket.Step> steps, int cursor) {
        // Segments join consecutive steps below the cursor only: with cursor 3, limit is 3 and the
        // segments are 0→1 and 1→2; with cursor 0 or 1 nothing is drawn, and the current cell is
        // never joined.
        int limit = Math.min(cursor, steps.size());
        for (int i = 1; i < limit; i++) {
            SolveTracePacket.Step a = steps.get(i - 1);
            SolveTracePacket.Step b = steps.get(i);
            double[] ca = BoardGeometry.centerOf(leftPos, topPos, new ResearchHex(a.q(), a.r()), scale);
            double[] cb = BoardGeometry.centerOf(leftPos, topPos, new ResearchHex(b.q(), b.r()), scale);
            if (ca == null || cb == null) continue;
            // The ink line and arrow are drawn before any cell, so the cells cover the line ends.
            HexCellRenderer.drawInkLine(g,
                    (int) Math.round(ca[0]), (int) Math.round(ca[1]),
                    (int) Math.round(cb[0]), (int) Math.round(cb[1]), 1);
            HexCellRenderer.drawInkArrow(g, ca[0], ca[1], cb[0], cb[1], scale);
        }
    }

    /** Draw a line of the given thickness. */
    private static void drawThickLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color, int thickness) {
        HexCellRenderer.drawLine(g, x0, y0, x1, y1, color, thickness);
    }

    // ==================================================================
    // Control bar UI
    // ==================================================================

    private static void renderControlBar(GuiGraphics g, Screen screen, SolveTracePacket t) {
        // Without a font nothing can be measured or drawn, so the bar is skipped for that frame.
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91062_ == null) return;
        final List<SolveTracePacket.Step> steps = t.steps();
        if (steps.isEmpty()) return;
        // The shown step is the cursor clamped to the last index, so the text never reads past the
        // list.
        final SolveTracePacket.Step cur = steps.get(Math.min(cursor, steps.size() - 1));
        final String title = Msg.translatable("dalvitor.trace.title").getString();
        final String stepLine = Msg.translatable("dalvitor.trace.step",
                cur.index() + 1, t.summary().totalSteps(), cur.tag()).getString();
        final String hint = hintLine();

        final String diag = diagnosticLine(screen, cur, steps);
        final int pad = 6;
        final int lineH = 11;
        // Width is the widest of the four text lines plus padding on both sides, so the bar
        // resizes as the step text changes; height is fixed at 11*4 + 12 + 4 = 60.
        final int w = Math.max(
                Math.max(mc.f_91062_.m_92895_(title), mc.f_91062_.m_92895_(stepLine)),
                Math.max(mc.f_91062_.m_92895_(hint),
                        mc.f_91062_.m_92895_(diag))) + pad * 2;
        final int h = lineH * 4 + pad * 2 + 4;

        // The first layout centres the bar horizontally along f_96543_; after that the stored or
        // dragged offset is used.
        if (barOffX == Integer.MIN_VALUE) {
            barOffX = (screen.f_96543_ - w) / 2;
        }
        // Both coordinates are clamped so the bar stays on screen; when the bar is wider than the
        // screen, max becomes 0 and x is pinned to 0. Example for y: f_96544_ 240, h 60, barOffY 8
        // gives y = 172.
        int x = clamp(barOffX, 0, Math.max(0, screen.f_96543_ - w));
        int y = clamp(screen.f_96544_ - h - barOffY, 0, Math.max(0, screen.f_96544_ - h));

        ModernShapes.roundedRect(g, x, y, w, h, PANEL_BG);
        ModernShapes.roundedBorder(g, x, y, w, h, PANEL_EDGE);

        g.m_280056_(mc.f_91062_, title, x + pad, y + pad, TITLE_COLOR, false);
        // Vector step buttons (◀ ▶), aligned to the control-strip top.
        int btnSize = STEP_BTN_SIZE;
        // Two pixels above the title text so the 11-px buttons line up with the title row.
        int btnY = y + pad - 2;
        int btnX = x + w - pad - btnSize * 2 - 3;
        drawStepButton(g, btnX, btnY, btnSize, false);
        drawStepButton(g, btnX + btnSize + 3, btnY, btnSize, true);
        // End shortcut, left of ◀.
        int endX = btnX - btnSize - 3;
        drawEndButton(g, endX, btnY, btnSize);
        g.m_280056_(mc.f_91062_, stepLine, x + pad, y + pad + lineH, BODY_COLOR, false);

        // Progress bar
        int barW = w - pad * 2 - 8;
        int barY = y + pad + lineH * 2;
        // Progress fraction: 5 steps at cursor 2 gives 2/4 = 0.5; a single-step trace is shown as
        // full.
        float pct = steps.size() <= 1 ? 1f : (float) cursor / (float) (steps.size() - 1);
        ModernShapes.progressBar(g, x + pad, barY, barW, 3, pct, BAR_BG, BAR_FG);
        // The hint and diagnostic lines sit below the 3-px progress bar, one line height apart.
        g.m_280056_(mc.f_91062_, hint, x + pad, barY + 6, SUBTLE_COLOR, false);
        g.m_280056_(mc.f_91062_, diag, x + pad, barY + 6 + lineH, DIAG_COLOR, false);
    }

    // ==================================================================
    // Diagnostics
    // ==================================================================

    /** Chat-friendly diagnostic summary of the received trace and the current screen. */
    public static String diagnosticReport() {
        SolveTracePacket t = trace;
        // A missing trace and an empty packet give separate messages, so a chat report shows which
        // of the two happened.
        if (t == null) {
            return "[DalviTor] 轨迹诊断：客户端没有收到任何轨迹包（trace = null）";
        }
        if (t.steps().isEmpty()) {
            return "[DalviTor] 轨迹诊断：收到的包是空的（0 步）";
        }
        int steps = t.steps().size();
        // Clamped so the report names a real step even if the cursor is out of range.
        int cur = Math.min(cursor, steps - 1);
        SolveTracePacket.Step s = t.steps().get(cur);
        StringBuilder sb = new StringBuilder();
        sb.append("[DalviTor] 轨迹诊断：已收到 ").append(steps)
                .append(" 步（总计 ").append(t.summary().totalSteps())
                .append(" 步），游标 ").append(cur + 1);
        // Looks at whatever screen is open now; coordinate details are added only for the research
        // table, otherwise the report names the open screen's class or null.
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen instanceof ResearchTableScreen) {
            int leftPos = originXOf(screen);
            int topPos = originYOf(screen);
            float scale = layoutScaleOf(screen);
            double[] c = BoardGeometry.centerOf(leftPos, topPos, new ResearchHex(s.q(), s.r()), scale);
            sb.append(" | 原点=").append(leftPos).append(',').append(topPos).append(" 缩放=")
                    .append(String.format("%.2f", scale)).append(" 当前格=(").append(s.q())
                    .append(',').append(s.r()).append(')');
            sb.append(" → 屏幕坐标=");
            sb.append(c == null ? "null" : String.format("%.0f,%.0f", c[0], c[1]));
            sb.append("（屏幕 ").append(screen.f_96543_).append('x').append(screen.f_96544_)
                    .append('）');
        } else {
            sb.append(" | 当前界面不是研究台（")
                    .append(screen == null ? "null" : screen.getClass().getSimpleName())
                    .append("），轨迹只在研究台界面显示");
        }
        return sb.toString();
    }

    /** Logs the vanilla note grid next to our trace so the two coordinate mappings can be compared. */
    private static void logVanillaAlignment(Screen screen, int leftPos, int topPos, List<SolveTracePacket.Step> steps) {
        // Logs the vanilla grid bounds, the occupied cells and each trace step with screen
        // positions; it only reads state, and every throwable is caught and logged because it is
        // diagnostic only.
        try {
            Field nf = ResearchTableScreen.class.getDeclaredField("note");
            nf.setAccessible(true);
            Object note = nf.get(screen);
            if (note == null) {
                DalviTorResearch.LOGGER.info("[DalviTor] 对齐诊断：本体笔记为 null");
                return;
            }
            Method gm = note.getClass().getMethod("grid");
            Object gridObj = gm.invoke(note);
            if (!(gridObj instanceof Map<?, ?> grid) || grid.isEmpty()) {
                DalviTorResearch.LOGGER.info("[DalviTor] 对齐诊断：本体网格为空 / 不可读");
                return;
            }
            // If no key is a ResearchHex, the bounds stay at MAX_VALUE and MIN_VALUE and are
            // logged as such.
            int qMin = Integer.MAX_VALUE;
            int qMax = Integer.MIN_VALUE;
            int rMin = Integer.MAX_VALUE;
            int rMax = Integer.MIN_VALUE;
            for (Object key : grid.keySet()) {
                if (key instanceof ResearchHex h) {
                    qMin = Math.min(qMin, h.q());
                    qMax = Math.max(qMax, h.q());
                    rMin = Math.min(rMin, h.r());
                    rMax = Math.max(rMax, h.r());
                }
            }
            // The trace bounds always get real values because the caller only reaches here with a
            // non-empty step list.
            int tqMin = Integer.MAX_VALUE;
            int tqMax = Integer.MIN_VALUE;
            int trMin = Integer.MAX_VALUE;
            int trMax = Integer.MIN_VALUE;
            for (SolveTracePacket.Step s : steps) {
                tqMin = Math.min(tqMin, s.q());
                tqMax = Math.max(tqMax, s.q());
                trMin = Math.min(trMin, s.r());
                trMax = Math.max(trMax, s.r());
            }
            DalviTorResearch.LOGGER.info(String.format(
                    "[DalviTor] 对齐诊断：本体网格 q∈[%d, %d] r∈[%d, %d]（%d 格） | 我们的轨迹 q∈[%d, %d] r∈[%d, %d]（%d 步）",
                    qMin, qMax, rMin, rMax, grid.size(), tqMin, tqMax, trMin, trMax, steps.size()));
            StringBuilder occupied = new StringBuilder();
            for (Map.Entry<?, ?> entry : grid.entrySet()) {
                Object key = entry.getKey();
                Object cell = entry.getValue();
                // Only cells reporting themselves occupied or anchored are listed.
                if (key instanceof ResearchHex h && (cell != null && isOccupied(cell))) {
                    ResearchTableView.Point pt = ResearchTableView.pixel(h);
                    if (pt == null) continue;
                    // The vanilla position comes from ResearchTableView.pixel plus fixed literals,
                    // independently of BoardGeometry, so the logged difference compares the two
                    // mappings.
                    double vanillaX = leftPos + 161 + pt.x() + 8.0;
                    double vanillaY = topPos + 75 + pt.y() + 8.0;
                    occupied.append(String.format("  本体要素 hex=(%d,%d) 屏幕=(%.0f, %.0f)",
                            h.q(), h.r(), vanillaX, vanillaY));
                    // Every step that lands on this hex appends its own position and the
                    // difference ours minus vanilla; a null centre here throws and ends the whole
                    // diagnostic through the catch below.
                    for (SolveTracePacket.Step s : steps) {
                        if (s.q() == h.q() && s.r() == h.r()) {
                            double[] ours = BoardGeometry.centerOf(leftPos, topPos, h, layoutScaleOf(screen));
                            occupied.append(String.format(
                                    " ← 我们的第 %d 步同 hex，位置=(%.0f, %.0f)，差=(%.0f, %.0f)",
                                    s.index() + 1, ours[0], ours[1],
                                    ours[0] - vanillaX, ours[1] - vanillaY));
                        }
                    }
                    occupied.append('\n');
                }
            }
            DalviTorResearch.LOGGER.info("[DalviTor] 对齐诊断：本体已占用格子\n" + occupied);
            StringBuilder ours = new StringBuilder();
            // Lists every step with its tag and computed screen position, in trace order.
            for (SolveTracePacket.Step s : steps) {
                double[] c = BoardGeometry.centerOf(leftPos, topPos, new ResearchHex(s.q(), s.r()),
                        layoutScaleOf(screen));
                ours.append(String.format("  轨迹第 %d 步 hex=(%d,%d) tag=%s → 屏幕=(%.0f, %.0f)%n",
                        s.index() + 1, s.q(), s.r(), s.tag(), c[0], c[1]));
            }
            DalviTorResearch.LOGGER.info("[DalviTor] 对齐诊断：我们的轨迹步\n" + ours);
        } catch (Throwable t) {
            DalviTorResearch.LOGGER.info("[DalviTor] 对齐诊断失败（不影响功能）：" + t);
        }
    }

    /** True when the cell reports itself as occupied or as an anchor. */
    private static boolean isOccupied(Object cell) {
        // Tries occupied() then anchor(); the first accessor returning Boolean true wins, and a
        // missing, failing, false or non-Boolean one moves on to the next. Example: occupied()
        // false and anchor() true gives true.
        for (String name : new String[] { "occupied", "anchor" }) {
            try {
                Method m = cell.getClass().getMethod(name);
                Object v = m.invoke(cell);
                if (!(v instanceof Boolean b) || !b) continue;
                return true;
            } catch (ReflectiveOperationException | RuntimeException e) {
                // accessor missing or failed; try the next one
            }
        }
        return false;
    }

    /**
     * Single-line diagnostic for the overlay panel: derived origin and scale
     * next to the raw values read from the vanilla screen.
     */
    private static String diagnosticLine(Screen screen, SolveTracePacket.Step cur, List<SolveTracePacket.Step> steps) {
        // Puts the computed origin, scale and cell centre next to the raw values read by
        // reflection; any raw value that could not be read keeps the Integer.MIN_VALUE sentinel
        // and is printed as "?".
        int leftPos = originXOf(screen);
        int topPos = originYOf(screen);
        float scale = layoutScaleOf(screen);
        double[] c = BoardGeometry.centerOf(leftPos, topPos, new ResearchHex(cur.q(), cur.r()), scale);
        String pos = c == null ? "坐标=??"
                : String.format("pos=%.0f,%.0f", c[0], c[1]);
        int rawLeft = VanillaLayout.reflectInt(screen, VanillaLayout.LEFT_POS_NAMES, Integer.MIN_VALUE);
        int rawTop = VanillaLayout.reflectInt(screen, VanillaLayout.TOP_POS_NAMES, Integer.MIN_VALUE);
        int rawW = VanillaLayout.reflectInt(screen, VanillaLayout.IMAGE_W_NAMES, Integer.MIN_VALUE);
        int rawH = VanillaLayout.reflectInt(screen, VanillaLayout.IMAGE_H_NAMES, Integer.MIN_VALUE);
        float rawScale = VanillaLayout.rawScale(screen);
        String raw = String.format("本体[原点=%s,%s 尺寸=%s,%s 缩放=%.4f]",
                rawLeft == Integer.MIN_VALUE ? "?" : String.valueOf(rawLeft),
                rawTop == Integer.MIN_VALUE ? "?" : String.valueOf(rawTop),
                rawW == Integer.MIN_VALUE ? "?" : String.valueOf(rawW),
                rawH == Integer.MIN_VALUE ? "?" : String.valueOf(rawH), rawScale);
        // The step count here is the 1-based cursor over the received steps, not the summary
        // total.
        return String.format("[诊断] 原点=%d,%d 缩放=%.2f 步=%d/%d 格子=%d,%d %s %s",
                leftPos, topPos, scale, cursor + 1,
                steps.size(), cur.q(), cur.r(), pos, raw);
    }

    /**
     * The arrow is built from three filled rectangles, each shifted one pixel toward the tip and
     * one pixel shorter at top and bottom: i = 0 spans cy-3 to cy+3 and i = 2 spans cy-1 to cy+1.
     * forward selects which side the tip points to.
     */
    private static void drawStepButton(GuiGraphics g, int x, int y, int size, boolean forward) {
        ModernShapes.roundedRect(g, x, y, size, size, 0x30FFFFFF);
        ModernShapes.roundedBorder(g, x, y, size, size, 0x60FFFFFF);
        int cx = x + size / 2;
        int cy = y + size / 2;
        int r = 3;
        for (int i = 0; i < r; i++) {
            if (forward) {
                g.m_280509_(cx - 1 + i, cy - r + i, cx + 1 + i, cy + r - i, 0xFFFFFFFF);
            } else {
                g.m_280509_(cx + 1 - i, cy - r + i, cx - 1 - i, cy + r - i, 0xFFFFFFFF);
            }
        }
    }

    /** Draw the control-strip END button. */
    private static void drawEndButton(GuiGraphics g, int x, int y, int size) {
        // The glyph is a 3-px block from cx-3 to cx made of three 1-px columns and a 2-px block
        // from cx+1 to cx+3, both from cy-3 to cy+4.
        ModernShapes.roundedRect(g, x, y, size, size, 0x30FFFFFF);
        ModernShapes.roundedBorder(g, x, y, size, size, 0x60FFFFFF);
        int cx = x + size / 2;
        int cy = y + size / 2;
        for (int i = 0; i < 3; i++) {
            g.m_280509_(cx - 3 + i, cy - 3, cx - 2 + i, cy + 4, 0xFFFFFFFF);
        }
        g.m_280509_(cx + 1, cy - 3, cx + 3, cy + 4, 0xFFFFFFFF);
    }

    /** @return {@code [prevX, prevY, nextX, nextY, endX, endY, size]} if the
     *          trace panel is visible and active, else {@code null}. */
    private static int[] stepButtonBounds(Screen screen) {
        // Repeats renderControlBar's button arithmetic from the bar bounds; a hidden panel or no
        // active trace gives null, so no click can hit buttons that are not drawn.
        if (!TraceVisualToggle.panelVisible()) return null;
        int[] b = barBounds(screen);
        if (b == null) return null;
        int pad = 6;
        int size = STEP_BTN_SIZE;
        int btnY = b[1] + pad - 2;
        int btnX = b[0] + b[2] - pad - size * 2 - 3;
        int endX = btnX - size - 3;
        return new int[] { btnX, btnY, btnX + size + 3, btnY, endX, btnY, size };
    }

    /** Return true (and consume) when the click landed on a control button. */
    private static boolean clickStepButton(Screen screen, double mouseX, double mouseY) {
        // A click on a button is consumed even when the cursor cannot move, for example forward at
        // the last step.
        int[] b = stepButtonBounds(screen);
        if (b == null) return false;
        int size = b[6];
        if (inBox(mouseX, mouseY, b[2], b[3], size, size)) { stepForward(); return true; }
        if (inBox(mouseX, mouseY, b[0], b[1], size, size)) { stepBack(); return true; }
        if (inBox(mouseX, mouseY, b[4], b[5], size, size)) { jumpToEnd(); return true; }
        return false;
    }

    /**
     * Half-open box: for x 179 and size 11, the hit range is 179 <= mx < 190, so the right and
     * bottom edges are outside.
     */
    private static boolean inBox(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Returns the panel's current pixel bounds ({@code [x, y, w, h]}) so
     *  mouse events can be hit-tested against it. {@code null} when there
     *  is no active trace. */
    public static int[] barBounds(Screen screen) {
        // Rebuilds the same strings and sizes as renderControlBar so hit-testing uses the bar's
        // current width; like the renderer, it may set barOffX on first use.
        if (!isActive()) return null;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91062_ == null) return null;
        SolveTracePacket t = trace;
        if (t == null || t.steps().isEmpty()) return null;
        SolveTracePacket.Step cur = t.steps().get(Math.min(cursor, t.steps().size() - 1));
        final String title = Msg.translatable("dalvitor.trace.title").getString();
        final String stepLine = Msg.translatable("dalvitor.trace.step",
                cur.index() + 1, t.summary().totalSteps(), cur.tag()).getString();
        final String hint = hintLine();
        final String diag = diagnosticLine(screen, cur, t.steps());
        final int pad = 6;
        final int lineH = 11;
        final int w = Math.max(
                Math.max(mc.f_91062_.m_92895_(title), mc.f_91062_.m_92895_(stepLine)),
                Math.max(mc.f_91062_.m_92895_(hint),
                        mc.f_91062_.m_92895_(diag))) + pad * 2;
        final int h = lineH * 4 + pad * 2 + 4;
        if (barOffX == Integer.MIN_VALUE) {
            barOffX = (screen.f_96543_ - w) / 2;
        }
        int x = clamp(barOffX, 0, Math.max(0, screen.f_96543_ - w));
        int y = clamp(screen.f_96544_ - h - barOffY, 0, Math.max(0, screen.f_96544_ - h));
        return new int[] { x, y, w, h };
    }

    /**
     * Callers pass max through Math.max(0, ...), so max is never below min here.
     */
    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    private static String hintLine() {
        // The hint changes text when board visuals are off.
        if (!TraceVisualToggle.boardVisualsEnabled()) {
            return Msg.translatable("dalvitor.trace.hint_visual_off").getString();
        }
        return Msg.translatable("dalvitor.trace.hint").getString();
    }

    // ==================================================================
    // Bar drag
    // ==================================================================

    /**
     * Called when a mouse button is pressed. Returns true when the click
     * started a drag (caller should cancel the press so vanilla doesn't
     * also see it). The drag target is the panel's TITLE BAR only —
     * clicks anywhere else still pass through to vanilla.
     */
    public static boolean onBarPress(Screen screen, double mouseX, double mouseY) {
        // Only the top 17 px of the bar start a drag; unlike inBox, these edge checks are
        // inclusive.
        if (!isActive()) return false;
        if (!TraceVisualToggle.panelVisible()) return false;
        int[] b = barBounds(screen);
        if (b == null) return false;
        // Title bar height: pad(6) + lineH(11).
        int titleH = 6 + 11;
        if (mouseX < b[0] || mouseX > b[0] + b[2]) return false;
        if (mouseY < b[1] || mouseY > b[1] + titleH) return false;
        // Don't grab the step / end buttons.
        int[] btn = stepButtonBounds(screen);
        if (btn != null) {
            int size = btn[6];
            if (inBox(mouseX, mouseY, btn[0], btn[1], size, size)
                    || inBox(mouseX, mouseY, btn[2], btn[3], size, size)
                    || inBox(mouseX, mouseY, btn[4], btn[5], size, size)) {
                return false;
            }
        }
        // Snapshot taken at press; onBarDrag measures every later move from these values.
        barDragging = true;
        dragStartX = mouseX;
        dragStartY = mouseY;
        dragStartOffX = barOffX;
        dragStartOffY = barOffY;
        return true;
    }

    public static void onBarDrag(Screen screen, double mouseX, double mouseY) {
        if (!barDragging) return;
        // Offsets are absolute from the snapshot: start 100 and a mouse move of +25 gives 125. x
        // is not clamped here; the layout clamps it when drawing. For y, start 8 and a move 30 px
        // up (delta -30) gives 38.
        barOffX = dragStartOffX + (int) Math.round(mouseX - dragStartX);
        // Y axis is OFFSET FROM BOTTOM, so dragging UP should INCREASE it
        // (positive Y delta = mouse went down = barOffY decreases).
        barOffY = dragStartOffY - (int) Math.round(mouseY - dragStartY);
        // Keep the panel reachable: don't let the user push it below the
        // bottom of the screen, since then it’d be impossible to drag back.
        barOffY = Math.max(0, barOffY);
    }

    public static void onBarRelease() {
        // Ends the drag but keeps the offsets, so the bar stays where it was dropped.
        barDragging = false;
    }

    /** Whether the bar is currently being dragged. */
    public static boolean isBarDragging() {
        return barDragging;
    }

    /** Reset the bar to its default bottom-centre anchor. */
    public static void resetBarPosition(Screen screen) {
        // With no active trace barBounds is null, so only barOffY is reset and barOffX keeps its
        // value.
        int[] b = barBounds(screen);
        if (b != null) barOffX = (screen.f_96543_ - b[2]) / 2;
        barOffY = 8;
    }

    // ==================================================================
    // Colour helpers
    // ==================================================================

    private static int withAlpha(int color, int alpha) {
        // Alpha is supplied as 0 to 255; the change itself is done by HexCellRenderer.
        return HexCellRenderer.withAlpha(color, alpha);
    }

    /** Single-pixel line. */
    private static void drawLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        HexCellRenderer.drawLine(g, x0, y0, x1, y1, color, 1);
    }

    // ==================================================================
    // Layout helpers
    // ==================================================================

    private static AspectCatalog catalogOrNull() {
        // A runtime failure from the catalog yields null instead of reaching the render code.
        try {
            return TCAspects.catalog();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static float layoutScaleOf(Screen screen) {
        // All layout values are delegated to VanillaLayout, so the overlay, panel and diagnostics
        // share one source of origin and scale.
        return VanillaLayout.scale(screen);
    }

    private static int originXOf(Screen screen) {
        return VanillaLayout.originX(screen);
    }

    private static int originYOf(Screen screen) {
        return VanillaLayout.originY(screen);
    }

}
