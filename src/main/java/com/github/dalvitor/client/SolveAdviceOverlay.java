/*
 * Keeps the most recent solve-advice packet in static fields and draws it as a draggable card over
 * the research table screen. accept stores or clears the packet and stamps its arrival time.
 * hasAdvice gates rendering and every mouse handler on that packet being non-empty and younger
 * than TTL_MS. renderCard turns the headline, typed lines and action key into coloured, translated
 * strings, sizes the card to fit them, and takes its position from the shared FloatingPanel.
 * Dragging is delegated to that panel.
 */
package com.github.dalvitor.client;

import com.github.dalvitor.network.Msg;
import com.github.dalvitor.network.SolveAdvicePacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;

import tc4revival.client.ResearchTableScreen;

/**
 * 解题建议浮动卡片: 在研究台界面上把 {@link SolveAdvicePacket} 渲染成可拖动的软面板，直白可读地告诉玩家
 * 「该先做什么 / 缺什么 / 走哪条路线 / 点哪里」
 */
public final class SolveAdviceOverlay {
    private SolveAdviceOverlay() {}

    /** 建议显示的最长存活时间(ms): 到期自动消失不打扰 */
    private static final long TTL_MS = 30_000L;

    private static final int MAX_W = 220;
    private static final int MIN_W = 140;
    private static final int MAX_H = 120;
    private static final int LINE_H = 10;
    private static final int PAD = 5;
    private static final int HINT_H = 9;

    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int BODY_COLOR = 0xFFE8EDF2;
    private static final int MISSING_COLOR = 0xFFFF9C7A;
    private static final int ROUTE_COLOR = 0xFF8FD8FF;
    private static final int ACTION_COLOR = 0xFF9CE8A8;
    private static final int PANEL_BG = 0xE0101A22;
    private static final int PANEL_EDGE = 0x80B8F0FF;

    /** 当前显示的建议(单条覆盖); null/空 = 无 */
    private static volatile SolveAdvicePacket packet;
    /**
     * Arrival time in wall-clock milliseconds, used only to compute the packet's age. clear()
     * resets it to 0.
     */
    private static volatile long receivedAtMs;
    private static final FloatingPanel PANEL = new FloatingPanel(FloatingPanel.Slot.ADVICE);

    public static void accept(SolveAdvicePacket p) {
        // An empty or null packet clears the current advice instead of replacing it.
        if (p == null || p.isEmpty()) {
            clear();
            return;
        }
        // Each accepted packet replaces the previous one and restarts the 30-second lifetime.
        packet = p;
        receivedAtMs = System.currentTimeMillis();
    }

    public static void clear() {
        packet = null;
        receivedAtMs = 0L;
    }

    public static boolean hasAdvice() {
        SolveAdvicePacket p = packet;
        if (p == null || p.isEmpty()) {
            return false;
        }
        long age = System.currentTimeMillis() - receivedAtMs;
        // A negative age, from the clock moving backwards, hides the advice rather than keeping it
        // forever.
        return age >= 0 && age <= TTL_MS;
    }

    public static void onScreenRender(ScreenEvent.Render.Post event) {
        Screen screen = event.getScreen();
        if (!(screen instanceof ResearchTableScreen)) {
            return;
        }
        // The field is read once into a local, so one render uses a single packet even if accept()
        // runs meanwhile.
        SolveAdvicePacket p = packet;
        if (!hasAdvice() || p == null) {
            return;
        }
        renderCard(event.getGuiGraphics(), screen, p);
    }

    public static boolean onMousePress(double mx, double my) {
        if (!hasAdvice()) {
            return false;
        }
        // Presses reach the panel only while advice is visible, so an expired card cannot capture
        // clicks.
        return PANEL.onMousePress(mx, my);
    }

    public static boolean onMouseDrag(double mx, double my, int screenW, int screenH) {
        if (!hasAdvice()) {
            return false;
        }
        return PANEL.onMouseDrag(mx, my, screenW, screenH);
    }

    public static boolean onMouseRelease() {
        // The release always reaches the panel, so a drag ends even when its advice is gone.
        boolean released = PANEL.onMouseRelease();
        // The release is reported as handled only while advice is visible.
        return hasAdvice() && released;
    }

    private static void renderCard(GuiGraphics g, Screen screen, SolveAdvicePacket p) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn while the client has no font to measure or render text with.
        if (mc.f_91062_ == null) {
            return;
        }

        // An empty headline key yields no headline row. Arguments are passed to the translation
        // only when the list is non-empty.
        String headline = p.headlineKey().isEmpty()
                ? ""
                : p.headlineArgs() != null && !p.headlineArgs().isEmpty()
                        ? Msg.translatable(p.headlineKey(), p.headlineArgs()).getString()
                        : Msg.translatable(p.headlineKey()).getString();

        // Collect lines with their colors
        List<String> texts = new ArrayList<>();
        // texts and colors are parallel lists: index i of one always matches index i of the other,
        // including after truncation.
        List<Integer> colors = new ArrayList<>();

        if (!headline.isEmpty()) {
            texts.add(headline);
            colors.add(TITLE_COLOR);
        }
        for (SolveAdvicePacket.Line line : p.lines()) {
            texts.add(resolve(line));
            colors.add(colorOf(line.kind()));
        }
        if (p.actionKey() != null && !p.actionKey().isEmpty()) {
            texts.add(Msg.translatable(p.actionKey()).getString());
            colors.add(ACTION_COLOR);
        }
        if (texts.isEmpty()) {
            return;
        }

        int contentW = 0;
        for (String t : texts) {
            contentW = Math.max(contentW, mc.f_91062_.m_92895_(t));
        }
        // Width is measured before truncation, so dropped lines still widen the card. The result
        // is clamped to [140,220]: a widest line of 100 px gives 110, which is raised to 140.
        int w = Math.min(MAX_W, Math.max(MIN_W, contentW + PAD * 2));
        int maxLines = 8;
        // Only the first 8 lines are kept. One extra row is then reserved for the "more" message.
        boolean truncated = texts.size() > maxLines;
        if (truncated) {
            texts = new ArrayList<>(texts.subList(0, maxLines));
            colors = new ArrayList<>(colors.subList(0, maxLines));
        }
        // For 5 lines with no truncation, the height is 10 + 50 + 9 = 69.
        int h = PAD * 2 + texts.size() * LINE_H + HINT_H + (truncated ? LINE_H : 0);

        // The panel receives the new size together with the screen size, and the position is then
        // read back from it.
        PANEL.setSize(w, h, screen.f_96543_, screen.f_96544_);
        int x = PANEL.x();
        int y = PANEL.y();

        ModernShapes.roundedRect(g, x, y, w, h, PANEL_BG);
        ModernShapes.roundedBorder(g, x, y, w, h, PANEL_EDGE);
        // left accent bar (fixed color)
        g.m_280509_(x + 2, y + 2, x + 3, y + h - 2, 0xFFFFFFFF);

        int dy = y + PAD;
        int i = 0;
        for (String t : texts) {
            int color = colors.get(i++);
            // Text is cut to w - 12 px: the padding on both sides plus 2 px more.
            g.m_280056_(mc.f_91062_, ellipsize(mc.f_91062_, t, w - PAD * 2 - 2), x + PAD, dy, color, false);
            dy += LINE_H;
        }
        if (truncated) {
            g.m_280056_(mc.f_91062_, Msg.translatable("dalvitor.advice.more").getString(), x + PAD, dy, BODY_COLOR, false);
            dy += LINE_H;
        }
        // The hint row switches key and colour while a drag is in progress, so the card shows when
        // it is being moved.
        String hint = Msg.translatable(PANEL.isDragging() ? "dalvitor.advice.dragging" : "dalvitor.advice.drag_hint").getString();
        g.m_280056_(mc.f_91062_, ellipsize(mc.f_91062_, hint, w - PAD * 2 - 2), x + PAD, dy, PANEL.isDragging() ? 0xFFFFFFFF : 0xFF7E8A96, false);
    }

    private static String resolve(SolveAdvicePacket.Line line) {
        // A missing key gives an empty string, but the line still takes a row and its colour slot.
        if (line.textKey() == null || line.textKey().isEmpty()) {
            return "";
        }
        return line.args() == null || line.args().isEmpty()
                ? Msg.translatable(line.textKey()).getString()
                : Msg.translatable(line.textKey(), line.args()).getString();
    }

    private static int colorOf(SolveAdvicePacket.Kind kind) {
        // A null kind falls back to the body colour instead of failing inside the switch.
        if (kind == null) {
            return BODY_COLOR;
        }
        return switch (kind) {
            case TITLE -> TITLE_COLOR;
            case MISSING -> MISSING_COLOR;
            case ROUTE -> ROUTE_COLOR;
            case ACTION -> ACTION_COLOR;
            case INFO -> BODY_COLOR;
        };
    }

    private static String ellipsize(Font font, String text, int maxWidth) {
        if (font.m_92895_(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "…";
        int suffix = font.m_92895_(ellipsis);
        String out = text;
        // Characters are dropped one at a time until text plus the ellipsis fits. The loop stops
        // at one character, so a very narrow limit can still return something wider than maxWidth.
        while (out.length() > 1 && font.m_92895_(out) + suffix > maxWidth) {
            out = out.substring(0, out.length() - 1);
        }
        return out + ellipsis;
    }
}
