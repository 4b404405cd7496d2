/*
 * Shows a centered panel listing the missing prerequisites from a BookPrereqBridge.Report, drawn
 * over a dimmed backdrop with drifting dots. recalcLayout works out the panel and list origins and
 * how many 27-pixel rows fit. m_88315_ then draws the backdrop, header, visible cards and footer
 * in that order, each reading the shared scrollRow and visibleRows. Scroll input moves scrollRow
 * within the allowed range, and the pointer handler maps a click back to a row using the same row
 * height. Clicking a Research entry arms a highlight and tries to navigate parent before switching
 * back to it; Escape, m_7379_ and clicks outside the list also switch back to parent.
 */
package com.github.dalvitor.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class PrereqInfoScreen extends Screen {
    /**
     * Rows advance by 27 pixels for layout, hit-testing and the scrollbar track, but each card is
     * drawn 2 pixels shorter so neighbouring cards keep a gap; the hint line starts at ROW_MAIN_H
     * + 1 inside the row.
     */
    private static final int ROW_H = 27;
    private static final int ROW_MAIN_H = 14;
    private static final int ROW_PAD_X = 8;
    private static final int BADGE_W = 11;
    private static final int ICON_W = 10;
    private static final int ARROW_SLOT = 12;
    private static final int SCROLLBAR_W = 4;

    private static final int PANEL_W = 372;
    private static final int PANEL_H = 288;
    private static final int HEADER_H = 52;
    private static final int FOOTER_H = 16;

    /**
     * Research names and arrows use these link colours, and LINK_DEFAULT also tints the count
     * badge border.
     */
    private static final int LINK_DEFAULT = 0xFFFFD24A;
    private static final int LINK_HOVER = 0xFFFFE680;

    private final Screen parent;
    private final BookPrereqBridge.Report report;
    /**
     * Index of the first entry drawn, kept within 0..missing().size() - visibleRows by the scroll
     * handler and read by the list, scrollbar, footer and click mapping.
     */
    private int scrollRow = 0;
    /**
     * Starts at 6 and is replaced by recalcLayout with the number of rows that fit, never below 3.
     */
    private int visibleRows = 6;
    private int panelX;
    private int panelY;
    private int listX;
    private int listY;
    private int listW;

    public PrereqInfoScreen(Screen parent, BookPrereqBridge.Report report) {
        super(Component.m_237113_("PrereqInfo"));
        this.parent = parent;
        this.report = report;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Layout is recomputed each time m_7856_ runs, so it follows the current scaled screen
        // size; until then the origins stay at 0.
        recalcLayout();
    }

    private void recalcLayout() {
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        // Centers the fixed 372x288 panel: on a 480-wide screen panelX is (480 - 372) / 2 = 54,
        // and a screen narrower than the panel gives a negative origin.
        this.panelX = (sw - PANEL_W) / 2;
        this.panelY = (sh - PANEL_H) / 2;
        this.listX = panelX + 10;
        this.listY = panelY + HEADER_H;
        this.listW = PANEL_W - 20;
        // 列表高度:给分割线以下 + footer 之上的可用空间，按卡片高度计算可见行数
        int listAreaH = PANEL_H - HEADER_H - FOOTER_H - 6;
        this.visibleRows = Math.max(3, listAreaH / ROW_H);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();

        // Full-screen translucent fill drawn first so the particles and panel layer on top of it.
        g.m_280509_(0, 0, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_(), 0xC00C1218);

        renderAmbientParticles(g, partialTick);

        renderPanel(g, mc);
        renderList(g, mouseX, mouseY, mc);
        renderFooter(g, mc);
    }

    private void renderAmbientParticles(GuiGraphics g, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        // Seconds that wrap every 100 seconds, keeping the float small; partialTick plays no part
        // in the motion.
        float t = (System.currentTimeMillis() % 100000L) / 1000.0f;
        for (int i = 0; i < 14; i++) {
            float phase = i * 1.7f;
            float speed = 0.25f + (i % 5) * 0.06f;
            // Each of the 14 dots gets a fixed base position from its index and sways up to 12
            // pixels sideways.
            float px = (i * 137.5f) % sw;
            float py = (i * 89.3f) % sh;
            float x = px + (float) Math.sin(t * speed + phase) * 12;
            // Dots rise at 4, 5.5, 7 or 8.5 pixels per second depending on index, and are shifted
            // down by sh + 8 once they pass 4 pixels above the top.
            float y = py - (t * (4 + (i % 4) * 1.5f)) % (sh + 40.0f);
            if (y < -4) y += sh + 8;
            // 越靠近屏幕边缘越透明
            float alphaMask = Math.min(1f, Math.max(0f,
                Math.min(Math.min(x, sw - x), Math.min(y, sh - y)) / 40f));
            // A dot 20 pixels from its nearest edge gets 0.5 * 42 = 21, so 42 is the strongest
            // alpha; dots at or past an edge get 0 and are skipped.
            int alpha = (int) (alphaMask * 42);
            if (alpha <= 0) continue;
            int color = ModernShapes.withAlpha(ModernPalette.ACCENT_VIOLET, alpha);
            g.m_280509_((int) x, (int) y, (int) x + 1, (int) y + 1, color);
        }
    }

    private void renderPanel(GuiGraphics g, Minecraft mc) {
        // 毛玻璃风格面板
        ModernBackground.frostPanelAt(g, panelX, panelY, PANEL_W, PANEL_H);

        int cx = panelX + PANEL_W / 2;
        // 标题 = book 名字
        String title = report.title().getString();
        int titleColor = ModernPalette.TITLE_MAIN;
        // Centers the title by subtracting half its measured width from the panel's center column.
        int tw = mc.f_91062_.m_92895_(title);
        // 先画半透明投影，再画主色标题
        g.m_280056_(mc.f_91062_, title, cx - tw / 2, panelY + 12, ModernShapes.withAlpha(titleColor, 60), false);
        g.m_280056_(mc.f_91062_, title, cx - tw / 2, panelY + 11, titleColor, false);

        // 子标题:药丸形计数，无缺失时显示空提示
        int total = report.missing().size();
        if (total == 0) {
            g.m_280137_(mc.f_91062_, I18n.m_118938_("dalvitor.book.prereq_subtitle_empty"),
                cx, panelY + 26, ModernPalette.ACCENT_GOLD);
        } else {
            String label = I18n.m_118938_("dalvitor.book.prereq_subtitle_count", total);
            drawCountBadge(g, mc, cx, panelY + 25, label, total);
        }

        // 图例:四种类型说明(研究项/物品/扫描/要素)
        drawLegend(g, mc, cx, panelY + 38);

        // 头部底部淡细线(纯几何，无描边/发光)
        int divX1 = panelX + 14;
        int divX2 = panelX + PANEL_W - 14;
        // The divider sits at panelY + 44, 8 pixels above where the list starts at HEADER_H, and
        // is inset 14 pixels from both panel sides.
        g.m_280509_(divX1, panelY + HEADER_H - 8, divX2, panelY + HEADER_H - 7, ModernPalette.BG_DIVIDER);
    }

    private void drawCountBadge(GuiGraphics g, Minecraft mc, int cx, int y, String label, int count) {
        int tw = mc.f_91062_.m_92895_(label);
        int pad = 8;
        // The pill is the measured label width plus 8 pixels per side and 13 pixels high, centered
        // on cx, with the text inset by the same padding.
        int w = tw + pad * 2;
        int h = 13;
        int x = cx - w / 2;
        ModernShapes.pill(g, x, y, w, h, ModernPalette.COUNT_BADGE_BG);
        // 金色描边
        ModernShapes.roundedBorder(g, x, y, w, h, ModernShapes.withAlpha(LINK_DEFAULT, 90));
        g.m_280056_(mc.f_91062_, label, x + pad, y + 3, ModernPalette.COUNT_BADGE_TEXT, false);
    }

    private void drawLegend(GuiGraphics g, Minecraft mc, int cx, int y) {
        String[] labels = {
            I18n.m_118938_("dalvitor.book.legend.research"),
            I18n.m_118938_("dalvitor.book.legend.item"),
            I18n.m_118938_("dalvitor.book.legend.scan"),
            I18n.m_118938_("dalvitor.book.legend.aspect"),
        };
        int[] colors = {ModernPalette.TYPE_RESEARCH, ModernPalette.TYPE_ITEM, ModernPalette.TYPE_SCAN, ModernPalette.TYPE_ASPECT};
        int gap = 10;
        int totalW = 0;
        int[] widths = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // Each legend item covers a 6-pixel swatch, 4 pixels of space and 3 spare pixels
            // besides its text; the three 10-pixel gaps are added before centering on cx.
            widths[i] = mc.f_91062_.m_92895_(labels[i]) + 10 + 3;
            totalW += widths[i];
        }
        totalW += gap * (labels.length - 1);
        int x = cx - totalW / 2;
        for (int i = 0; i < labels.length; i++) {
            // Swatch colours are picked by index, so labels and colors must stay in the same
            // order.
            g.m_280509_(x, y + 3, x + 6, y + 9, colors[i]);
            ModernShapes.roundedBorder(g, x, y + 3, 6, 6, ModernShapes.fade(colors[i], 0.6f));
            g.m_280056_(mc.f_91062_, labels[i], x + 10, y + 2, 0xFF98A4B0, false);
            x += widths[i] + gap;
        }
    }

    private void renderList(GuiGraphics g, int mouseX, int mouseY, Minecraft mc) {
        List<BookPrereqBridge.Entry> all = report.missing();
        int total = all.size();
        // end caps the window so a scrollRow near the tail never reads past the list.
        int end = Math.min(total, scrollRow + visibleRows);
        if (total == 0) {
            // 空状态:中央提示
            String empty = I18n.m_118938_("dalvitor.book.prereq_empty_state");
            int w = mc.f_91062_.m_92895_(empty);
            g.m_280056_(mc.f_91062_, empty, panelX + (PANEL_W - w) / 2, listY + 24,
                0xFF98A4B0, false);
            return;
        }

        int y = listY;
        for (int i = scrollRow; i < end; i++) {
            BookPrereqBridge.Entry e = all.get(i);
            int rowX = listX;
            // When the scrollbar shows, cards shrink by 6 pixels so they end before the 4-pixel
            // track at the list's right edge.
            int rowW = listW - (hasScrollbar(total) ? SCROLLBAR_W + 2 : 0);
            // Hover covers the full 27-pixel row, including the 2-pixel gap under each card, which
            // matches the click mapping.
            boolean hover = mouseX >= rowX && mouseX < rowX + rowW &&
                            mouseY >= y && mouseY < y + ROW_H;

            renderCard(g, e, rowX, rowW, y, hover, mc);
            y += ROW_H;
        }

        if (hasScrollbar(total)) {
            renderScrollbar(g, total, mc);
        }
    }

    private boolean hasScrollbar(int total) {
        return total > visibleRows;
    }

    private void renderScrollbar(GuiGraphics g, int total, Minecraft mc) {
        int trackX = listX + listW - SCROLLBAR_W;
        int trackY = listY;
        int trackH = visibleRows * ROW_H;
        g.m_280509_(trackX, trackY, trackX + SCROLLBAR_W, trackY + trackH, ModernPalette.SCROLLBAR_TRACK);

        // With 20 entries and 7 rows, trackH is 189 and thumbH is 66, with a 12-pixel minimum.
        // maxScroll is 13, so at scrollRow 13 the thumb top is trackY + 123. The floor of 1 on
        // maxScroll keeps the division defined.
        float ratio = (float) visibleRows / total;
        int thumbH = Math.max(12, (int) (trackH * ratio));
        int maxScroll = Math.max(1, total - visibleRows);
        int thumbY = trackY + (int) ((trackH - thumbH) * ((float) scrollRow / maxScroll));

        // 暖琥珀色滑块
        ModernShapes.roundedRect(g, trackX, thumbY, SCROLLBAR_W, thumbH, ModernPalette.SCROLLBAR_THUMB);
    }

    private void renderCard(GuiGraphics g, BookPrereqBridge.Entry e, int rowX, int rowW, int y,
                            boolean hover, Minecraft mc) {
        // Research entries are the only ones drawn as links, with a 12-pixel arrow slot reserved
        // at the row end.
        boolean isResearch = e instanceof BookPrereqBridge.Entry.Research;
        int typeColor = typeColorFor(e);

        // 主体:悬停时渐变加深，否则为圆角底板
        if (hover) {
            ModernShapes.vGradient(g, rowX, y, rowX + rowW, y + ROW_H - 2,
                ModernPalette.ROW_BG_HOVER, ModernShapes.fade(ModernPalette.ROW_BG_HOVER, 0.72f));
        } else {
            ModernShapes.roundedRect(g, rowX, y, rowW, ROW_H - 2, ModernPalette.ROW_BG);
        }

        // 行首:类型色竖条
        g.m_280509_(rowX + 1, y + 2, rowX + 4, y + ROW_H - 4, typeColor);

        // 类型徽章:按类型显示符号
        int badgeX = rowX + BADGE_W;
        ModernShapes.roundedRect(g, badgeX, y + 4, 12, 12, ModernPalette.BADGE_BG);
        g.m_280056_(mc.f_91062_, typeTagFor(e), badgeX + 3, y + 5, typeColor, false);

        int textX = badgeX + 12 + 6;
        // Width left for name and hint: with listW 352 and a scrollbar, rowW is 346 and textX is
        // rowX + 29, so a Research row gets 346 - 29 - 12 - 2 = 303 pixels and other rows get 311.
        int textMaxW = rowX + rowW - textX - (isResearch ? ARROW_SLOT : 4) - 2;

        // 主文本:研究项使用链接色
        String name = getResolvedText(e.display());
        int nameColor = isResearch
            ? (hover ? LINK_HOVER : LINK_DEFAULT)
            : ModernPalette.ROW_TITLE;
        String nameTruncated = truncateString(name, textMaxW, mc);
        g.m_280056_(mc.f_91062_, nameTruncated, textX, y + 3, nameColor, false);

        // 行末箭头(仅 Research)
        if (isResearch) {
            String arrow = "›";
            int aw = mc.f_91062_.m_92895_(arrow);
            g.m_280056_(mc.f_91062_, arrow, rowX + rowW - 4 - aw, y + 3,
                hover ? LINK_HOVER : LINK_DEFAULT, false);
        }

        // 提示:灰字，位于主文本下方
        String hint = e.hint();
        // Null or empty hints leave the second line of the card blank.
        if (hint != null && !hint.isEmpty()) {
            String hintTruncated = truncateString(hint, textMaxW, mc);
            g.m_280056_(mc.f_91062_, hintTruncated, textX,
                y + ROW_MAIN_H + 1, hover ? ModernPalette.ROW_HINT_HOVER : ModernPalette.ROW_HINT, false);
        }

        // 悬停时发光描边
        if (hover) {
            ModernShapes.glowBorder(g, rowX, y, rowW, ROW_H - 2, typeColor, 120);
        }
    }

    private void renderFooter(GuiGraphics g, Minecraft mc) {
        int cx = panelX + PANEL_W / 2;
        List<BookPrereqBridge.Entry> all = report.missing();
        int total = all.size();
        int maxScroll = Math.max(0, total - visibleRows);
        // The footer divider sits 18 pixels above the panel bottom, and the hint is centered 5
        // pixels below it.
        int divY = panelY + PANEL_H - FOOTER_H - 2;
        g.m_280509_(panelX + 14, divY, panelX + PANEL_W - 14, divY + 1, ModernPalette.BG_DIVIDER);

        String hint;
        // The scroll hint, showing the first visible position counted from 1 and the total,
        // appears only when some entries are hidden.
        if (maxScroll > 0) {
            hint = I18n.m_118938_("dalvitor.book.scroll_hint",
                scrollRow + 1, total);
        } else {
            hint = I18n.m_118938_("dalvitor.book.prereq_footer");
        }
        g.m_280137_(mc.f_91062_, hint, cx, divY + 5, ModernPalette.HINT_FOOTER);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button is handled; other buttons return false so the event passes on.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        if (mouseX >= listX && mouseX < listX + listW && mouseY >= listY &&
            mouseY < listY + visibleRows * ROW_H) {
            // A click 60 pixels below listY at scrollRow 3 maps to row 2 + 3 = 5. The hit area
            // spans the full listW, scrollbar included, and visibleRows * ROW_H even when fewer
            // rows are drawn. A hit below the last entry is consumed without closing.
            int row = (int) ((mouseY - listY) / ROW_H) + scrollRow;
            if (row < 0 || row >= report.missing().size()) return true;
            BookPrereqBridge.Entry e = report.missing().get(row);
            if (e instanceof BookPrereqBridge.Entry.Research r) {
                SoundFx.click();
                String key = r.key();
                // The highlight is armed with the key before navigation on parent is attempted,
                // and the screen switches back to parent afterwards whatever tryNavigateTo
                // returns.
                BookPrereqBridge.armHighlight(key);
                BookPrereqReflectionSupport.tryNavigateTo(parent, key);
                // 关闭缺失清单窗口，回到底层屏幕
                Minecraft.m_91087_().m_91152_(parent);
                return true;
            }
            // 其他类型命中不触发跳转，但消费事件防止穿透
            return true;
        }
        // 点击列表区域外 → 关闭
        Minecraft.m_91087_().m_91152_(parent);
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        List<BookPrereqBridge.Entry> all = report.missing();
        int total = all.size();
        int maxScroll = Math.max(0, total - visibleRows);
        if (maxScroll > 0) {
            // A negative delta advances one entry and any other value goes back one, clamped to
            // 0..maxScroll. When every entry fits, false is returned so the event passes on.
            int step = delta < 0 ? 1 : -1;  // 向下滚动 → 向下
            scrollRow = Math.max(0, Math.min(maxScroll, scrollRow + step));
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape switches back to parent; other keys return false without reaching the superclass.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            Minecraft.m_91087_().m_91152_(parent);
            return true;
        }
        return false;
    }

    @Override
    public void m_7379_() {
        // Switches back to parent through the same call used by Escape and clicks.
        Minecraft.m_91087_().m_91152_(parent);
    }

    /**
     * Checks the four Entry kinds in the same order as typeColorFor; any other Entry falls back to
     * a dot.
     */
    private static String typeTagFor(BookPrereqBridge.Entry e) {
        if (e instanceof BookPrereqBridge.Entry.Research) return "▸";
        if (e instanceof BookPrereqBridge.Entry.Item) return "◆";
        if (e instanceof BookPrereqBridge.Entry.Scan) return "◎";
        if (e instanceof BookPrereqBridge.Entry.Aspect) return "✦";
        return "·";
    }

    /**
     * Any Entry outside the four known kinds falls back to a light grey.
     */
    private static int typeColorFor(BookPrereqBridge.Entry e) {
        if (e instanceof BookPrereqBridge.Entry.Research) return ModernPalette.TYPE_RESEARCH;
        if (e instanceof BookPrereqBridge.Entry.Item) return ModernPalette.TYPE_ITEM;
        if (e instanceof BookPrereqBridge.Entry.Scan) return ModernPalette.TYPE_SCAN;
        if (e instanceof BookPrereqBridge.Entry.Aspect) return ModernPalette.TYPE_ASPECT;
        return 0xFFE8EDF2;
    }

    private String getResolvedText(Component c) {
        return c.getString();
    }

    private String truncateString(String s, int maxWidth, Minecraft mc) {
        // A zero or negative budget yields an empty string, and text that fits is returned as is.
        // Otherwise m_92834_ gets the budget minus the ellipsis width; the result is trimmed of
        // trailing spaces and the ellipsis appended, so with a 100-pixel budget and an ellipsis 6
        // wide, 94 pixels remain for text.
        if (maxWidth <= 0) return "";
        if (mc.f_91062_.m_92895_(s) <= maxWidth) return s;
        String ellipsis = "…";
        int ellipsisW = mc.f_91062_.m_92895_(ellipsis);
        int avail = Math.max(0, maxWidth - ellipsisW);
        return mc.f_91062_.m_92834_(s, avail).trim() + ellipsis;
    }
}
