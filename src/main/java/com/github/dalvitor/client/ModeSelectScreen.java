/*
 * Draws a centered, scrollable panel where the player picks one SolveMode and one SolveGoal. When
 * ClientNoteReader supplies board stats, it also shows a recommendation banner. layout() measures
 * every text once and stacks the banner, mode cards and goal buttons in panel-relative rows. It
 * then shifts them to absolute coordinates and caches the result until m_7856_ clears it. m_7856_
 * rebuilds every button from that layout, and picking a choice stores it through DalviTorResearch
 * and ClientConfig before rebuilding again. Scrolling subtracts scrollOffset from the cached
 * unscrolled coordinates, and a scissor clips the rows between the fixed header and footer.
 */
package com.github.dalvitor.client;

import com.github.dalvitor.DalviTorResearch;
import com.github.dalvitor.config.SolveGoal;
import com.github.dalvitor.config.SolveMode;
import com.github.dalvitor.network.Msg;
import com.github.dalvitor.solver.ModeRecommender;
import com.github.dalvitor.solver.NoteStats;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Modal UI for picking the active solve mode and goal。
 *
 * <p>支持垂直滚动与鼠标滚轮。所有布局按绝对坐标预计算，渲染时
 * 只在可见范围内绘制。面板宽度根据所有模式描述文本动态计算。</p>
 */
public final class ModeSelectScreen extends Screen {
    /**
     * The screen passed to m_91152_ when closing, or when GateState refuses to show this one.
     */
    private final Screen parent;
    /**
     * Absolute, unscrolled layout built by layout(); only m_7856_ resets it to null, so the
     * measurements stay fixed until the next rebuild.
     */
    private Layout cached;

    /**
     * Indexed in parallel with SolveMode.values() and L.cards(); applyScroll and the card drawing
     * rely on that shared order.
     */
    private AnimatedButton[] buttons;
    /**
     * Indexed in parallel with SolveGoal.values() and L.goals().
     */
    private AnimatedButton[] goalButtons;
    /**
     * Null means no banner: layout() then reserves zero height for it, and computePanelW skips its
     * texts.
     */
    private ModeRecommender.Recommendation recommendation;

    /** 当前垂直滚动偏移（向下）。 */
    private int scrollOffset = 0;
    /**
     * Height of everything below the header, written by layout() as a side effect; maxScroll() is
     * only meaningful after layout() has run.
     */
    private int contentHeight = 0;
    /**
     * First set by layout(), then refreshed on each draw from L.viewportH(); isVisible reads it
     * together with viewportTop.
     */
    private int viewportHeight = 0;

    /** 当前视口顶部 Y（绝对坐标）。 */
    private int viewportTop = 0;

    private static final int PANEL_W_MIN = 200;
    private static final int PANEL_W_MAX = 460;
    private static final int CARD_INSET = 8;
    private static final int DESC_PAD_X = 5;
    private static final int BTN_H = 20;
    private static final int DESC_LINE_H = 11;
    private static final int DESC_PAD_TOP = 5;
    private static final int CARD_PAD_BOTTOM = 8;
    private static final int CARD_GAP = 8;
    private static final int TITLE_Y = 13;
    private static final int SUBTITLE_Y = 25;
    private static final int BAR_Y = 37;
    private static final int BAR_H = 2;
    /** 顶部固定区高度。 */
    private static final int HEADER_H = BAR_Y + BAR_H + 8;
    private static final int FOOTER_H = 30;
    private static final int RECOMMEND_H = 40;
    private static final int RECOMMEND_MAX_REASONS = 2;
    private static final int GOAL_TITLE_H = 20;
    private static final int GOAL_BTN_H = 20;
    private static final int GOAL_GAP = 10;
    private static final int GOAL_BTN_PAD_X = 10;
    private static final int GOAL_NAME_DESC_GAP = 8;
    private static final int GOAL_BTN_GAP = 4;
    private static final int VIEWPORT_MAX_H = 190;
    private static final int SCROLLBAR_W = 4;
    private static final int SCROLL_STEP = 18;

    public ModeSelectScreen(Screen parent) {
        super(Msg.translatable("dalvitor.gui.screen_title"));
        this.parent = parent;
    }

    // ----- 建议计算
    private ModeRecommender.Recommendation computeRecommendation() {
        try {
            Optional<NoteStats.Board> stats = ClientNoteReader.currentStats();
            if (stats.isEmpty()) return null;
            NoteStats.Board b = stats.get();
            if (b.anchors() <= 1) return null;
            return ModeRecommender.recommend(b, b.components());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * 按像素宽度折行，并修正行首字符。
     */
    private List<String> wrapText(String text, int maxWidth) {
        // TextWrap.wrap receives the measuring call as a function, so lines are broken by measured
        // size rather than by character count.
        List<String> lines = TextWrap.wrap(text, maxWidth, s -> f_96547_.m_92895_(s));
        TextWrap.fixLineStarts(lines);
        return lines;
    }

    private int computePanelW() {
        int maxText = 0;
        // 模式的名称与描述
        for (SolveMode mode : SolveMode.values()) {
            // Tracks the largest measurement of any text the panel can show, so the widest line
            // decides the panel width.
            maxText = Math.max(maxText, f_96547_.m_92852_(Msg.translatable(mode.shortNameKey())));
            for (String key : mode.descriptionKeys()) {
                maxText = Math.max(maxText, f_96547_.m_92852_(Msg.translatable(key)));
            }
        }

        // 顶部与页脚
        maxText = Math.max(maxText, f_96547_.m_92852_(Msg.translatable("dalvitor.gui.screen_title")));
        maxText = Math.max(maxText, f_96547_.m_92852_(Msg.translatable("dalvitor.gui.screen_subtitle")));
        // The footer text includes the current mode name, so the width can change after a pick; a
        // pick rebuilds the layout through m_7856_.
        maxText = Math.max(maxText, f_96547_.m_92852_(Msg.translatable("dalvitor.gui.footer", currentModeShortName())));

        // 优化目标区域
        maxText = Math.max(maxText, f_96547_.m_92852_(Msg.translatable("dalvitor.gui.goal_title")));
        for (SolveGoal goal : SolveGoal.values()) {
            maxText = Math.max(maxText, f_96547_.m_92852_(Msg.translatable(goal.shortNameKey())));
            maxText = Math.max(maxText, f_96547_.m_92852_(Msg.translatable(goal.descriptionKey())));
        }

        // 建议横幅
        if (recommendation != null) {
            // recommendTitle() returns a String, so it is measured with m_92895_ instead of the
            // Component overload.
            maxText = Math.max(maxText, f_96547_.m_92895_(recommendTitle()));
            for (String reason : recommendation.reasons()) {
                maxText = Math.max(maxText, f_96547_.m_92852_(Msg.translatable(reason)));
            }
        }

        // Adds padding around the widest text: 5 for the description inset plus 14 and 16 more.
        // For example, maxText 300 gives needed 335.
        int needed = maxText + DESC_PAD_X + 14 + 16;
        // PANEL_W_MIN only raises the cap, not the result. With f_96543_ 400 the cap is min(460,
        // max(200, 384)) = 384, so needed 335 is used; a short widest text can still give a panel
        // narrower than 200.
        int cap = Math.min(PANEL_W_MAX, Math.max(PANEL_W_MIN, f_96543_ - 16));
        return Math.min(needed, cap);
    }

    private String recommendTitle() {
        // Falls back to SolveMode.DEFAULT when there is no recommendation, although computePanelW
        // and renderRecommendation only call this with one present.
        SolveMode m = recommendation == null ? SolveMode.DEFAULT : recommendation.mode();
        return Msg.translatable("dalvitor.recommend.banner", Msg.translatable(m.shortNameKey()).getString()).getString();
    }

    private Layout layout() {
        if (cached != null) return cached;

        int panelW = computePanelW();
        // Cards are inset 8 on each side, and each mode button is inset a further 4 on each side
        // inside its card. Hence btnX is CARD_INSET + 4 and btnW is cardW - 8.
        int cardW = panelW - CARD_INSET * 2;
        int btnW = cardW - 8;
        SolveMode[] modes = SolveMode.values();
        SolveGoal[] goals = SolveGoal.values();

        // 第一步：计算内容区（相对面板的坐标）
        CardLayout[] cards = new CardLayout[modes.length];
        // Step one works in panel-relative Y, starting right under the fixed header at 47.
        int y = HEADER_H;

        int recommendH = recommendation == null ? 0 : RECOMMEND_H;
        int recommendY = y;
        y += recommendH;

        // Must match the width used when drawing descriptions, or the counted line total would
        // differ from the lines actually drawn.
        int descMaxWidth = cardW - DESC_PAD_X * 2;

        for (int i = 0; i < modes.length; i++) {
            int descLines = 0;
            for (String key : modes[i].descriptionKeys()) {
                descLines += wrapText(Msg.translatable(key).getString(), descMaxWidth).size();
            }
            int descStartY = y + BTN_H + DESC_PAD_TOP;
            // Card height is button, padding, wrapped lines and bottom padding. Three description
            // lines give 20 + 5 + 33 + 8 = 66.
            int cardH = BTN_H + DESC_PAD_TOP + descLines * DESC_LINE_H + CARD_PAD_BOTTOM;
            cards[i] = new CardLayout(
                CARD_INSET + 4, y,
                CARD_INSET, y,
                cardW, cardH,
                btnW,
                descStartY
            );
            y += cardH + CARD_GAP;
        }

        y += GOAL_GAP;
        int goalTitleY = y;
        y += GOAL_TITLE_H;

        int goalBtnY = y;
        int[] goalHeights = new int[goals.length];

        for (int i = 0; i < goals.length; i++) {
            goalHeights[i] = goalButtonHeight(goals[i], cardW);
        }

        for (int i = 0; i < goals.length; i++) {
            y += goalHeights[i] + GOAL_BTN_GAP;
        }

        // The goal block ends at its last button without a trailing gap: the heights plus gaps are
        // summed, then one GOAL_BTN_GAP is removed.
        int contentBottom = goalBtnY;

        if (goals.length > 0) {
            for (int j = 0; j < goals.length; j++) {
                contentBottom += goalHeights[j] + GOAL_BTN_GAP;
            }
            contentBottom -= GOAL_BTN_GAP;
        }

        // Scrollable content spans banner, mode cards, goal title and goal buttons; the header is
        // excluded because it never scrolls.
        int contentH = contentBottom - HEADER_H;

        // 决定视口高度
        int viewportH = Math.min(contentH, Math.min(VIEWPORT_MAX_H, f_96544_ - HEADER_H - FOOTER_H - 20));
        int panelH = HEADER_H + viewportH + FOOTER_H;

        // Centers the panel; every stored coordinate below includes this offset, so scrolling
        // later only needs to subtract scrollOffset.
        int panelX = (f_96543_ - panelW) / 2;
        int panelY = (f_96544_ - panelH) / 2;

        // 第二步：给所有组件加上 panel 偏移，得到绝对坐标

        CardLayout[] abs = new CardLayout[cards.length];

        for (int i = 0; i < cards.length; i++) {
            CardLayout c = cards[i];
            abs[i] = new CardLayout(
                panelX + c.btnX(), panelY + c.btnY(),
                panelX + c.cardX(), panelY + c.cardY(),
                c.cardW(), c.cardH(),
                c.btnW(),
                panelY + c.descStartY()
            );
        }

        GoalLayout[] goalAbs = new GoalLayout[goals.length];
        // Goal buttons are restacked from goalBtnY with the same heights and gaps as step one, so
        // their absolute Y values stay consistent with contentH.
        int gy = panelY + goalBtnY;

        for (int i = 0; i < goals.length; i++) {
            goalAbs[i] = new GoalLayout(panelX + CARD_INSET, gy, cardW, goalHeights[i]);
            gy += goalHeights[i] + GOAL_BTN_GAP;
        }

        contentHeight = contentH;
        viewportHeight = viewportH;

        cached = new Layout(
            panelX, panelY, panelW, panelH,
            abs,
            panelY + recommendY, recommendH,
            panelY + goalTitleY,
            goalAbs,
            panelY + HEADER_H,
            viewportH
        );

        return cached;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // When the gate refuses, control returns to the parent before any button exists; the draw
        // method then sees null buttons and only calls super.
        if (!GateState.canShowModeButton()) {
            Minecraft.m_91087_().m_91152_(parent);
            return;
        }
        // The recommendation must be refreshed before the cache is cleared, because computePanelW
        // and the banner height in layout() both read it.
        recommendation = computeRecommendation();
        cached = null;
        Layout L = layout();
        SolveMode[] modes = SolveMode.values();

        buttons = new AnimatedButton[modes.length];

        for (int i = 0; i < modes.length; i++) {
            SolveMode mode = modes[i];
            CardLayout c = L.cards()[i];
            // The selected mode is built with ofActive and the others with ofAccent; the same id
            // comparison later picks the card colors.
            boolean current = mode.id().equals(DalviTorResearch.getModeId());
            Component msg = Msg.translatable(mode.shortNameKey());
            int accent = ModeColors.of(mode);
            AnimatedButton btn = current
                ? AnimatedButton.ofActive(c.btnX(), c.btnY(), c.btnW(), BTN_H, msg, b -> onPick(mode), accent)
                : AnimatedButton.ofAccent(c.btnX(), c.btnY(), c.btnW(), BTN_H, msg, b -> onPick(mode), accent);
            // Buttons ask isVisible before showing, so one scrolled outside the viewport is hidden
            // even though it still exists.
            btn.withVisibilityCheck(this::isVisible);
            m_142416_(btn);
            buttons[i] = btn;
        }

        SolveGoal[] goals = SolveGoal.values();
        goalButtons = new AnimatedButton[goals.length];

        for (int i = 0; i < goals.length; i++) {
            SolveGoal goal = goals[i];
            GoalLayout g = L.goals()[i];
            boolean current = goal.id().equals(DalviTorResearch.getGoalId());
            Component msg = Msg.translatable(goal.shortNameKey());
            int accent = GoalColors.of(goal);
            AnimatedButton btn = current
                ? AnimatedButton.ofActive(g.x(), g.y(), g.w(), g.h(), msg, b -> onPickGoal(goal), accent)
                : AnimatedButton.ofAccent(g.x(), g.y(), g.w(), g.h(), msg, b -> onPickGoal(goal), accent);
            // GOAL_BTN_PAD_X puts the button label where goalDescLayout assumes the name starts.
            btn.withLeftAlign(GOAL_BTN_PAD_X);
            btn.withVisibilityCheck(this::isVisible);
            m_142416_(btn);
            goalButtons[i] = btn;
        }

        // 重置滚动位置并应用
        scrollOffset = 0;
        applyScroll();
    }

    /** 应用当前滚动偏移到所有按钮。 */
    private void applyScroll() {
        // Buttons keep their X and only shift up by scrollOffset from the cached absolute Y.
        Layout L = layout();

        if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
                CardLayout c = L.cards()[i];
                buttons[i].m_264152_(c.btnX(), c.btnY() - scrollOffset);
            }
        }

        if (goalButtons != null) {
            for (int i = 0; i < goalButtons.length; i++) {
                GoalLayout g = L.goals()[i];
                goalButtons[i].m_264152_(g.x(), g.y() - scrollOffset);
            }
        }
    }

    private int maxScroll() {
        // Zero when the content fits. For example, contentHeight 380 and viewportHeight 190 allow
        // 190 pixels of scroll.
        return Math.max(0, contentHeight - viewportHeight);
    }

    private void onPick(SolveMode mode) {
        // Stores and persists the choice only when it differs and plays the switch sound;
        // re-picking the current mode just clicks.
        if (!mode.id().equals(DalviTorResearch.getModeId())) {
            DalviTorResearch.setModeId(mode.id());
            ClientConfig.setMode(mode);
            SoundFx.modeSwitch();
        } else {
            SoundFx.click();
        }
        // Calling m_169413_ and then m_7856_ rebuilds all buttons, so the active style moves to
        // the new choice. It also recomputes the layout and resets scrolling.
        m_169413_();
        m_7856_();
    }

    private void onPickGoal(SolveGoal goal) {
        if (!goal.id().equals(DalviTorResearch.getGoalId())) {
            DalviTorResearch.setGoalId(goal.id());
            ClientConfig.setGoal(goal);
            SoundFx.modeSwitch();
        } else {
            SoundFx.click();
        }
        m_169413_();
        m_7856_();
    }

    /**
     * 计算给定目标在按钮布局内的描述区域坐标。
     */
    private GoalDescLayout goalDescLayout(SolveGoal goal, int buttonWidth) {
        // Coordinates are relative to the goal button's left edge. The caller adds gl.x() when
        // drawing, while goalButtonHeight only uses the line count.
        int nameW = f_96547_.m_92852_(Msg.translatable(goal.shortNameKey()));
        int nameX = GOAL_BTN_PAD_X;
        int descX = nameX + nameW + GOAL_NAME_DESC_GAP;
        // Description space is what remains after the name, keeping 10 + 4 free on the right. With
        // buttonWidth 300 and a name measuring 40, descX = 58 and the width is 300 - 14 - 58 =
        // 228.
        int descMaxWidth = buttonWidth - GOAL_BTN_PAD_X - 4 - descX;

        String desc = Msg.translatable(goal.descriptionKey()).getString();
        // When 20 or less remains, no description lines are produced, so the button shows only its
        // label.
        List<String> lines = descMaxWidth > 20
            ? wrapText(desc, descMaxWidth)
            : List.of();

        return new GoalDescLayout(descX, descMaxWidth, lines);
    }

    private int goalButtonHeight(SolveGoal goal, int buttonWidth) {
        GoalDescLayout dl = goalDescLayout(goal, buttonWidth);
        // At least one line is always counted, so the height is at least 6 + 11 + 4 = 21; two
        // lines give 32.
        int descLines = Math.max(1, dl.lines().size());
        return Math.max(GOAL_BTN_H, 6 + descLines * DESC_LINE_H + 4);
    }

    private record GoalDescLayout(int descX, int maxWidth, List<String> lines) {}

    /** 判断一段绝对 Y 区间是否在可见视口内。 */
    private boolean isVisible(int top, int bottom) {
        // viewportTop is only assigned during drawing, so it stays 0 until the first draw.
        int viewTop = viewportTop;
        int viewBottom = viewportTop + viewportHeight;
        return bottom > viewTop && top < viewBottom;
    }

    // ----- 渲染

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // With no buttons built, as when GateState refused in m_7856_, only the base drawing runs.
        if (buttons == null) { super.m_88315_(g, mouseX, mouseY, partial); return; }

        // 背景
        m_280273_(g);
        ModernBackground.dimScreen(g, f_96543_, f_96544_, 0.35f);

        Layout L = layout();
        int cx = f_96543_ / 2;

        // 面板背景
        ModernBackground.frostPanelWithHeaderBar(g, L.panelX(), L.panelY(),
            L.panelW(), L.panelH(), BAR_Y, BAR_H);

        // 标题与副标题
        g.m_280653_(f_96547_, Msg.translatable("dalvitor.gui.screen_title"), cx, L.panelY() + TITLE_Y, ModernPalette.TITLE_MAIN);
        g.m_280653_(f_96547_, Msg.translatable("dalvitor.gui.screen_subtitle"), cx, L.panelY() + SUBTITLE_Y, ModernPalette.TITLE_SUB);

        // 标题分隔线（固定区末端）
        int dividerY = L.panelY() + HEADER_H - 8;
        g.m_280509_(L.panelX() + 14, dividerY, L.panelX() + L.panelW() - 14, dividerY + 1, ModernPalette.BG_DIVIDER);

        // 视口滚动 clip —— 将滚动内容裁剪在有限区域内
        int viewTop = L.viewTop();
        int viewBottom = viewTop + L.viewportH();
        // Stores the viewport for isVisible, which both this drawing pass and the buttons'
        // visibility checks use.
        this.viewportTop = viewTop;
        this.viewportHeight = L.viewportH();

        // Everything drawn until disableViewportScissor, including the buttons drawn by super, is
        // clipped to the panel's scrolling band.
        enableViewportScissor(L.panelX(), viewTop, L.panelX() + L.panelW(), viewBottom);

        // 推荐横幅
        renderRecommendation(g, L);

        // 模式按钮（带自定义卡片背景）
        SolveMode[] modes = SolveMode.values();

        for (int i = 0; i < modes.length; i++) {
            SolveMode mode = modes[i];
            CardLayout c = L.cards()[i];

            // Cached card Y is unscrolled, so the offset is subtracted here as applyScroll does
            // for the buttons, keeping card and button aligned.
            int cardTop = c.cardY() - scrollOffset;
            int cardBottom = cardTop + c.cardH();

            // 可见性检查—— 剔除屏幕外的卡片
            if (!isVisible(cardTop, cardBottom)) continue;

            boolean current = mode.id().equals(DalviTorResearch.getModeId());
            AnimatedButton btn = buttons[i];
            boolean hovered = btn != null && btn.m_198029_();
            int accent = ModeColors.of(mode);
            // Background and edge reflect three states: selected, hovered or idle. Selected and
            // hovered share the accent edge and differ only in background alpha, 28 versus 24.
            int cardBg = current ? ModernShapes.withAlpha(accent, 28)
                : hovered ? ModernShapes.withAlpha(accent, 24) : ModernPalette.BG_CARD;
            ModernShapes.roundedRect(g, c.cardX(), cardTop, c.cardW(), c.cardH(), cardBg);
            int cardEdge = current ? accent : hovered ? accent : ModernPalette.BG_CARD_EDGE;
            ModernShapes.roundedBorder(g, c.cardX(), cardTop, c.cardW(), c.cardH(), cardEdge);
            g.m_280509_(c.cardX() + 1, cardTop + 3, c.cardX() + 4, cardBottom - 3,
                current ? accent : hovered ? ModernShapes.withAlpha(accent, 180) : ModernShapes.withAlpha(accent, 110));

            if (current) {
                String marker = "\u25cf";
                g.m_280056_(f_96547_, marker, c.cardX() + c.cardW() - 10, cardTop + 3,
                    accent, false);
            }

            int dy = c.descStartY() - scrollOffset;
            int descMaxWidth = c.cardW() - DESC_PAD_X * 2;
            // Only the very first line of the first description key is tinted with the accent;
            // every later line uses the subtle color.
            boolean firstLine = true;

            for (String key : mode.descriptionKeys()) {
                // Wraps with the same width as layout(), so the drawn line count matches the card
                // height reserved for it.
                List<String> lines = wrapText(Msg.translatable(key).getString(), descMaxWidth);
                for (String line : lines) {

                    // 单行可见性
                    if (isVisible(dy, dy + DESC_LINE_H)) {
                        g.m_280056_(f_96547_, line, c.cardX() + DESC_PAD_X, dy,
                            firstLine ? ModernShapes.withAlpha(accent, 230) : ModernPalette.BTN_TEXT_SUBTLE, false);
                    }

                    dy += DESC_LINE_H;
                    firstLine = false;
                }
            }
        }

        // 优化目标选择器
        renderGoals(g, L);

        // 滚动条（仅在内容溢出时显示）
        renderScrollbar(g, L);

        // 在 scissor 内渲染所有按钮
        super.m_88315_(g, mouseX, mouseY, partial);

        disableViewportScissor();

        // 底部页脚（固定，不随滚动）
        int footY = L.panelY() + L.panelH() - FOOTER_H;
        g.m_280509_(L.panelX() + 14, footY - 4, L.panelX() + L.panelW() - 14, footY - 3, ModernPalette.BG_DIVIDER);
        g.m_280653_(f_96547_,
            Msg.translatable("dalvitor.gui.footer", currentModeShortName()),
            cx, footY + 5, ModernPalette.HINT_FOOTER);
        g.m_280653_(f_96547_,
            Msg.translatable("dalvitor.gui.footer_goal", currentGoalShortName()),
            cx, footY + 14, ModernPalette.HINT_FOOTER);
    }

    /**
     * 启用视口剪裁——将渲染限制在指定区域内。
     * 使用 {@link RenderSystem#enableScissor} / {@link RenderSystem#disableScissor}。
     */
    private void enableViewportScissor(int left, int top, int right, int bottom) {
        // Skips clipping when there is no client or window; content is then drawn unclipped.
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91268_() == null) {
            return;
        }

        // The GUI scale is floored to an integer pixel factor; a non-positive scale leaves
        // clipping off.
        int scale = (int) Math.floor(mc.m_91268_().m_85449_());
        int winH = mc.m_91268_().m_85442_();

        if (scale <= 0) {
            return;
        }
        // RenderSystem scissor uses window pixels with Y counted from the bottom, so Y is flipped.
        // With scale 2, winH 480 and bottom 150, the box starts at 480 - 300 = 180.
        RenderSystem.enableScissor(
            left * scale,
            winH - bottom * scale,
            (right - left) * scale,
            (bottom - top) * scale
        );
    }

    private void disableViewportScissor() {
        RenderSystem.disableScissor();
    }

    private void renderScrollbar(GuiGraphics g, Layout L) {
        int maxScroll = maxScroll();

        // No scrollbar when the content fits the viewport.
        if (maxScroll <= 0) return;

        int x = L.panelX() + L.panelW() - SCROLLBAR_W - 2;
        int top = L.viewTop() + 2;
        int h = L.viewportH() - 4;

        // 轨道
        int trackColor = ModernShapes.withAlpha(0x33FFFFFF, 160);
        g.m_280509_(x, top, x + SCROLLBAR_W, top + h, trackColor);

        // 滑块
        int thumbH = Math.max(12, h * L.viewportH() / Math.max(1, contentHeight));
        // The thumb moves across the free track in proportion to scrollOffset. With offset 95 of
        // 190 it sits at top + 93 * 95 / 190 = top + 46.
        int thumbY = top + (h - thumbH) * scrollOffset / Math.max(1, maxScroll);

        g.m_280509_(x, thumbY, x + SCROLLBAR_W, thumbY + thumbH, ModernPalette.ACCENT_VIOLET);
    }

    private void renderGoals(GuiGraphics g, Layout L) {
        SolveGoal[] goals = SolveGoal.values();

        // Draws nothing if the cached goal rows do not match SolveGoal.values() one for one.
        if (goals.length == 0 || L.goals() == null || L.goals().length != goals.length) {
            return;
        }

        // Divider 6 above the goal title and the title text 4 below its row top, both shifted by
        // scrollOffset.
        int y = L.goalTitleY() - 6 - scrollOffset;
        if (isVisible(y, y + 1)) {
            g.m_280509_(L.panelX() + 14, y, L.panelX() + L.panelW() - 14, y + 1, ModernPalette.BG_DIVIDER);
        }

        y = L.goalTitleY() + 4 - scrollOffset;
        if (isVisible(y, y + 11)) {
            g.m_280614_(f_96547_, Msg.translatable("dalvitor.gui.goal_title"), L.panelX() + 8, y, ModernPalette.TITLE_SUB, false);
        }

        for (int i = 0; i < goals.length; i++) {
            SolveGoal goal = goals[i];
            GoalLayout gl = L.goals()[i];
            int goalTop = gl.y() - scrollOffset;
            int goalBottom = goalTop + gl.h();

            if (!isVisible(goalTop, goalBottom)) continue;

            boolean current = goal.id().equals(DalviTorResearch.getGoalId());
            AnimatedButton btn = goalButtons == null ? null : goalButtons[i];
            boolean hovered = btn != null && btn.m_198029_();
            int accent = GoalColors.of(goal);
            int bg = current ? ModernShapes.withAlpha(accent, 30)
                : hovered ? ModernShapes.withAlpha(accent, 24) : ModernPalette.BG_CARD;
            ModernShapes.roundedRect(g, gl.x(), goalTop, gl.w(), gl.h(), bg);
            ModernShapes.roundedBorder(g, gl.x(), goalTop, gl.w(), gl.h(),
                current ? accent : (hovered ? accent : ModernPalette.BG_CARD_EDGE));
            g.m_280509_(gl.x() + 1, goalTop + 3, gl.x() + 4, goalBottom - 3,
                current ? accent : ModernShapes.withAlpha(accent, hovered ? 180 : 110));

            // Recomputes the same wrap used for the height in layout(), so the lines fit the
            // reserved button height.
            GoalDescLayout dl = goalDescLayout(goal, gl.w());
            int descX = gl.x() + dl.descX();

            for (int li = 0; li < dl.lines().size(); li++) {
                // Lines start 6 below the button top, matching the 6 added in goalButtonHeight.
                int lineY = goalTop + 6 + li * DESC_LINE_H;

                if (isVisible(lineY, lineY + DESC_LINE_H)) {
                    g.m_280056_(f_96547_, dl.lines().get(li), descX, lineY,
                        current ? ModernShapes.withAlpha(accent, 235) : 0xFF98A4B0, false);
                }
            }

            if (current) {
                g.m_280056_(f_96547_, "●",
                    gl.x() + gl.w() - 10, goalTop + 5, accent, false);
            }
        }
    }

    private String currentModeShortName() {
        return Msg.translatable(DalviTorResearch.mode().shortNameKey()).getString();
    }

    private String currentGoalShortName() {
        return Msg.translatable(DalviTorResearch.goal().shortNameKey()).getString();
    }

    /** 在滚动区顶部渲染推荐横幅。 */
    private void renderRecommendation(GuiGraphics g, Layout L) {
        var rec = recommendation;
        // Skips when there is no recommendation or layout() reserved no banner height.
        if (rec == null || L.recommendH() <= 0) return;
        SolveMode recMode = rec.mode();
        boolean matches = recMode.id().equals(DalviTorResearch.getModeId());
        int accent = ModeColors.of(recMode);
        // When the recommended mode is already selected the edge uses one fixed color; otherwise
        // it uses the mode's accent.
        int edge = matches ? 0xFFFFAA7F : ModernShapes.withAlpha(accent, 180);

        int x = L.panelX() + 8;
        int y = L.recommendY() - scrollOffset;
        int w = L.panelW() - 16;
        // The banner is drawn 4 shorter than its reserved 40, leaving a gap before the first mode
        // card.
        int h = L.recommendH() - 4;

        if (!isVisible(y, y + h)) return;

        ModernShapes.roundedRect(g, x, y, w, h, ModernShapes.withAlpha(accent, 24));
        ModernShapes.roundedBorder(g, x, y, w, h, edge);
        g.m_280509_(x + 1, y + 3, x + 4, y + h - 3, accent);

        g.m_280056_(f_96547_, recommendTitle(),
            x + DESC_PAD_X, y + 4, ModernShapes.withAlpha(accent, 235), false);

        int dy = y + 16;
        int shown = 0;

        for (String reason : rec.reasons()) {
            // At most RECOMMEND_MAX_REASONS reasons are drawn, each on one unwrapped line below
            // the title.
            if (shown >= RECOMMEND_MAX_REASONS) break;

            if (isVisible(dy, dy + DESC_LINE_H)) {
                g.m_280614_(f_96547_, Msg.translatable(reason),
                    x + DESC_PAD_X, dy, 0xFF98A4B0, false);
            }

            dy += DESC_LINE_H;
            shown++;
        }
    }

    // ----- 滚轮

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // layout() runs first so contentHeight and viewportHeight are set before maxScroll() reads
        // them.
        Layout L = layout();
        int viewTop = L.viewTop();
        int viewBottom = viewTop + L.viewportH();

        // 鼠标在 Viewport 内才响应滚轮
        if (mouseX < L.panelX() || mouseX > L.panelX() + L.panelW()
            || mouseY < viewTop || mouseY > viewBottom) {
            return false;
        }

        int maxScroll = maxScroll();

        if (maxScroll <= 0) return false;

        int before = scrollOffset;
        // Moves a fixed 18 per event regardless of delta size; positive delta lowers the offset.
        // From 0, a negative delta gives 18, limited to maxScroll.
        scrollOffset = clamp(scrollOffset - (int) Math.signum(delta) * SCROLL_STEP, 0, maxScroll);

        // Buttons are repositioned only when the offset actually changed, and only then is the
        // event reported as handled.
        if (scrollOffset != before) {
            applyScroll();
            return true;
        }

        return false;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    public void m_7379_() {
        // Always returns to the parent, no matter how the screen was left.
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * In step one of layout() these values are panel-relative; the cached copies are absolute and
     * unscrolled.
     */
    private record CardLayout(int btnX, int btnY, int cardX, int cardY,
                              int cardW, int cardH, int btnW, int descStartY) {}
    private record GoalLayout(int x, int y, int w, int h) {}
    /**
     * viewTop is panelY + HEADER_H; every Y except panelY is absolute and unscrolled, so drawing
     * and applyScroll subtract scrollOffset themselves.
     */
    private record Layout(int panelX, int panelY, int panelW, int panelH,
                          CardLayout[] cards, int recommendY, int recommendH,
                          int goalTitleY, GoalLayout[] goals, int viewTop, int viewportH) {}
}
