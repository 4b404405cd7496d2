/*
 * Routes key, character, mouse and render events on the research table screen to the auto-solve
 * features. Each key handler matches the event against its registered KeyMapping and acts by
 * sending a packet to the server or flipping replay or preview state. It then cancels the event
 * and arms a 500 ms window in which onCharTyped swallows the character event that follows. Mouse
 * events go first to the advice overlay, then the preview overlay, then the draggable mode button,
 * stopping at the first one that reports a hit. onRegisterKeyMappings must run before any key
 * handler can match, and register() must run before the button can be drawn or clicked.
 */
package com.github.dalvitor.client;

import com.github.dalvitor.DalviTorResearch;
import com.github.dalvitor.network.Msg;
import com.github.dalvitor.network.Network;
import com.github.dalvitor.network.RequestAutoSolvePacket;
import com.github.dalvitor.network.ToggleContinuousPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

import tc4revival.client.ResearchTableScreen;

/** 客户端侧：注册自动研究相关快捷键；接管研究台屏幕的按键 / 字符 / 鼠标 / 渲染事件。 */
public final class KeyHandler {

    /** 触发自动求解的默认快捷键（字母 V）。可在官方「控制」里重绑。 */
    public static KeyMapping SOLVE_KEY;

    /** 切换解算预览（mini ↔ full）的默认快捷键（字母 G）。可在官方「控制」里重绑。 */
    public static KeyMapping PREVIEW_KEY;

    /** 解算轨迹回放：逐步前进 / 后退（字母 T）。 */
    public static KeyMapping TRACE_KEY;

    /** 轨迹视觉效果总开关（字母 H，仅研究台屏幕内有效）；Shift+H 仅切换 hex 坐标标注。 */
    public static KeyMapping HEX_LABEL_KEY;

    /** 模式选择按钮，在 {@link #register()} 中创建并加载保存的位置。 */
    private static DraggableButton modeButton;

    /**
     * 快捷键处理后吞掉随后到达的字符事件的截止时间（毫秒）；0 表示未启用。
     * 窗口过去后不再吞字。
     */
    private static volatile long consumeCharUntilMs = 0L;

    /**
     * Holds only static members, so the private constructor blocks instantiation.
     */
    private KeyHandler() {}

    /**
     * Pushes the saved goal id into DalviTorResearch so that a later solve request carries it.
     * Config is reloaded on every call, but the null check creates and loads the button only once.
     */
    public static void register() {
        ClientConfig.load();
        DalviTorResearch.setGoalId(ClientConfig.goal().id());
        if (modeButton == null) {
            // The values 92 and -83 are the default placement given to DraggableButton before
            // loadPosition reads the stored one.
            modeButton = new DraggableButton(92, -83);
            modeButton.loadPosition();
        }
    }

    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // All four mappings use KeyConflictContext.UNIVERSAL, so Forge does not limit them to a
        // context, and the handlers below check for ResearchTableScreen themselves. Each field is
        // assigned before event.register, so the handlers compare against the same instance the
        // controls menu rebinds.
        SOLVE_KEY = new KeyMapping(
                "key.dalvitor.solve",
                KeyConflictContext.UNIVERSAL,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_V,
                "\u81ea\u52a8\u7814\u7a76 (DalviTorResearch)");
        event.register(SOLVE_KEY);

        PREVIEW_KEY = new KeyMapping(
                "key.dalvitor.preview",
                KeyConflictContext.UNIVERSAL,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_G,
                "\u5207\u6362\u89e3\u7b97\u9884\u89c8 (DalviTorResearch)");
        event.register(PREVIEW_KEY);

        TRACE_KEY = new KeyMapping(
                "key.dalvitor.trace",
                KeyConflictContext.UNIVERSAL,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_T,
                "\u89e3\u7b97\u8f68\u8ff9\u56de\u653e (DalviTorResearch)");
        event.register(TRACE_KEY);

        HEX_LABEL_KEY = new KeyMapping(
                "key.dalvitor.hexlabel",
                KeyConflictContext.UNIVERSAL,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_H,
                "\u8f68\u8ff9\u89c6\u89c9\u6548\u679c / hex \u5750\u6807\u6807\u6ce8 (DalviTorResearch)");
        event.register(HEX_LABEL_KEY);
    }

    /**
     * H 键：切换整套轨迹视觉效果开/关；Shift+H：仅切换 hex 坐标标注开/关。
     */
    public static void onHexLabelToggle(ScreenEvent.KeyPressed.Pre event) {
        // Other screens are left alone, so the key keeps its normal meaning outside the research
        // table.
        if (!(event.getScreen() instanceof ResearchTableScreen)) return;
        if (!pressedMatches(HEX_LABEL_KEY, event.getKeyCode(), event.getModifiers())) return;
        // H + Shift = 仅切 hex 标注；H 单独 = 切总视觉效果
        if (isShiftDown(event.getModifiers())) {
            boolean on = SolveTraceReplay.toggleHexLabels();
            Minecraft.m_91087_().f_91074_
                    .m_213846_(Msg.translatable(on ? "dalvitor.trace.hex_on" : "dalvitor.trace.hex_off"));
            // 总开关关闭时按 Shift+H 加个提醒——否则用户会困惑"我切了 hex 怎么没任何变化"
            if (!SolveTraceReplay.isBoardVisualsEnabled()) {
                Minecraft.m_91087_().f_91074_
                        .m_213846_(Msg.translatable("dalvitor.trace.hex_hidden_with_visual"));
            }
        } else {
            boolean on = SolveTraceReplay.toggleBoardVisuals();
            Minecraft.m_91087_().f_91074_
                    .m_213846_(Msg.translatable(on ? "dalvitor.trace.visual_on" : "dalvitor.trace.visual_off"));
        }
        // Cancelling the key event does not stop the character event that follows it, so the
        // window is armed to keep the typed letter from reaching the screen.
        armCharConsume();
        event.setCanceled(true);
    }

    /**
     * T 键：回放激活时 T = 前进一步 / Shift+T = 后退一步；未激活时提示没有轨迹。
     */
    public static void onTraceToggle(ScreenEvent.KeyPressed.Pre event) {
        if (!(event.getScreen() instanceof ResearchTableScreen)) return;
        if (!pressedMatches(TRACE_KEY, event.getKeyCode(), event.getModifiers())) return;

        // When no replay is active, the key is still cancelled and its character swallowed, and
        // only a message is shown.
        if (SolveTraceReplay.isActive()) {
            if (isShiftDown(event.getModifiers())) {
                SolveTraceReplay.stepBack();
            } else {
                SolveTraceReplay.stepForward();
            }
        } else {
            Minecraft.m_91087_().f_91074_
                    .m_213846_(Msg.translatable("dalvitor.trace.no_trace"));
        }
        armCharConsume();
        event.setCanceled(true);
    }

    /**
     * G 键（默认）的用户可重绑键：预览模式 mini ↔ full 切换。
     */
    public static void onPreviewToggle(ScreenEvent.KeyPressed.Pre event) {
        if (!(event.getScreen() instanceof ResearchTableScreen)) return;
        if (!pressedMatches(PREVIEW_KEY, event.getKeyCode(), event.getModifiers())) return;

        // The message reads isFullOverlay after the toggle, so it names the mode now in effect.
        if (SolvePreviewOverlay.hasPlan()) {
            SolvePreviewOverlay.toggleFullOverlay();
            Minecraft.m_91087_().f_91074_.m_213846_(Msg.translatable(
                    SolvePreviewOverlay.isFullOverlay() ? "dalvitor.preview.mode_full" : "dalvitor.preview.mode_mini"));
        } else {
            // 无计划时只提示，不触发求解
            Minecraft.m_91087_().f_91074_.m_213846_(Msg.translatable("dalvitor.preview.no_plan"));
        }
        armCharConsume();
        event.setCanceled(true);
    }

    /** 这键事件是否命中给定 KeyMapping（只比较 KEYSYM 类型与键码）。 */
    private static boolean pressedMatches(KeyMapping km, int keyCode, int mods) {
        // A null mapping covers calls made before onRegisterKeyMappings has run. The mods argument
        // is never read, so Shift+key matches the same binding and callers tell Shift apart
        // themselves. A binding to a mouse button or a scancode never matches.
        if (km == null) return false;
        if (km.getKey().m_84868_() != InputConstants.Type.KEYSYM) return false;
        return km.getKey().m_84873_() == keyCode;
    }

    public static void onKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        // The pattern variable supplies the screen for the reflective drag check below.
        if (!(event.getScreen() instanceof ResearchTableScreen screen)) return;

        // 用 SOLVE_KEY 的当前绑定而非硬编码键码
        if (!pressedMatches(SOLVE_KEY, event.getKeyCode(), event.getModifiers())) return;

        // Shift + 求解键 = 开关连续自动求解模式
        if (isShiftDown(event.getModifiers())) {
            Network.CHANNEL.sendToServer(new ToggleContinuousPacket());
            armCharConsume();
            event.setCanceled(true);
            return;
        }

        // 研究台自身的拖动操作进行中时只提示，不发送求解请求
        if (isBaseAutoConnectDragging(screen)) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) mc.f_91074_.m_213846_(Msg.translatable("dalvitor.msg.drag_busy"));
        } else {
            // The request carries the current mode id and the goal id that register() seeded from
            // config.
            Network.CHANNEL.sendToServer(new RequestAutoSolvePacket(DalviTorResearch.mode().id(),
                    DalviTorResearch.getGoalId()));
        }
        armCharConsume();
        event.setCanceled(true);
    }

    /** modifier 中带 Shift 位，或当前 Shift 处于按下状态。 */
    private static boolean isShiftDown(int modifiers) {
        if ((modifiers & GLFW.GLFW_MOD_SHIFT) != 0) return true;
        return Screen.m_96638_();
    }

    private static boolean isBaseAutoConnectDragging(ResearchTableScreen screen) {
        // If any of the three fields is non-null, a drag is in progress. If a field cannot be
        // read, it is skipped and the rest are still checked. When none is readable, the method
        // returns false and the solve request is sent.
        for (String fieldName : new String[] { "middleGesture", "dragSolver", "dragPlan" }) {
            try {
                // getDeclaredField sees only fields declared on ResearchTableScreen itself, not
                // inherited ones, and the lookup repeats on every call.
                Field field = ResearchTableScreen.class.getDeclaredField(fieldName);
                field.setAccessible(true);
                if (field.get(screen) != null) return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // 字段不存在或不可访问时视为未在拖动，继续检查下一个字段
            }
        }
        return false;
    }

    /**
     * 启动 500 ms 字符吞噬窗口，由 {@link #onCharTyped} 检查。
     */
    private static void armCharConsume() {
        // For example, a press at time t sets the deadline to t + 500, so character events up to
        // 500 ms later are cancelled.
        consumeCharUntilMs = System.currentTimeMillis() + 500L;
    }

    /**
     * 吞掉窗口期内的字符事件；窗口过期后清零。
     */
    public static void onCharTyped(ScreenEvent.CharacterTyped.Pre event) {
        // The volatile field is read once so that the comparison and the reset act on the same
        // value. The first character after the deadline is not cancelled; it only resets the field
        // to 0, so later events return at the first check.
        long deadline = consumeCharUntilMs;
        if (deadline == 0L) return;
        if (System.currentTimeMillis() <= deadline) {
            event.setCanceled(true);
        } else {
            consumeCharUntilMs = 0L;
        }
    }

    public static void onScreenRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof ResearchTableScreen)) return;
        // Nothing is drawn until register() has created the button, or while GateState hides it.
        if (modeButton == null) return;
        if (!GateState.canShowModeButton()) return;

        Minecraft mc = Minecraft.m_91087_();
        // The window's current scaled width and height are read each frame and passed to render
        // with the mouse position.
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        modeButton.render(event.getGuiGraphics(), sw, sh,
                event.getMouseX(), event.getMouseY(),
                Msg.translatable("dalvitor.gui.button_label").getString(),
                Msg.translatable("dalvitor.gui.button_hint").getString(), mc);
    }

    public static void onMousePress(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof ResearchTableScreen)) return;
        // Only button 0 is handled, and other buttons fall through to the screen untouched.
        if (event.getButton() != 0) return;  // 左键
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        // sw and sh are computed here but only the mode button uses them in this handler.
        if (SolveAdviceOverlay.onMousePress(event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
            return;
        }
        // 各覆盖层命中时自己吃事件。优先级：advice > preview > modeButton
        if (SolvePreviewOverlay.onMousePress(event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
            return;
        }
        // The gate is also checked on press, so a hidden button never starts a press.
        if (modeButton != null && GateState.canShowModeButton()) {
            if (modeButton.onMousePress(event.getMouseX(), event.getMouseY(), sw, sh)) {
                event.setCanceled(true);
            }
        }
    }

    public static void onMouseDrag(ScreenEvent.MouseDragged.Pre event) {
        if (!(event.getScreen() instanceof ResearchTableScreen)) return;
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        if (SolveAdviceOverlay.onMouseDrag(event.getMouseX(), event.getMouseY(), sw, sh)) {
            event.setCanceled(true);
            return;
        }
        if (SolvePreviewOverlay.onMouseDrag(event.getMouseX(), event.getMouseY(), sw, sh)) {
            event.setCanceled(true);
            return;
        }
        // If the gate closes during a drag, abortPress drops the button's press state rather than
        // moving the button.
        if (modeButton != null) {
            if (GateState.canShowModeButton()) {
                if (modeButton.onMouseDrag(event.getMouseX(), event.getMouseY(), sw, sh)) {
                    event.setCanceled(true);
                }
            } else {
                modeButton.abortPress();
            }
        }
    }

    public static void onMouseRelease(ScreenEvent.MouseButtonReleased.Pre event) {
        // This handler has no screen-type check, so a release on any screen still reaches the
        // overlays and the button and clears the drag state that began on the research table.
        if (event.getButton() != 0) return;
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        // 两个覆盖层都要收到释放事件以清除各自的拖拽状态
        boolean adviceConsumed = SolveAdviceOverlay.onMouseRelease();
        boolean previewConsumed = SolvePreviewOverlay.onMouseRelease();
        if (adviceConsumed || previewConsumed) {
            event.setCanceled(true);
        }
        if (modeButton == null) return;
        boolean consumed = false;
        if (GateState.canShowModeButton()) {
            // The callback opens ModeSelectScreen with the current screen as its parent, and the
            // button decides whether to invoke it.
            consumed = modeButton.onMouseRelease(event.getMouseX(), event.getMouseY(), sw, sh,
                    () -> mc.m_91152_(new ModeSelectScreen(event.getScreen())));
        } else {
            modeButton.abortPress();
        }
        // 刚拖动过按钮时保存其位置
        if (modeButton.justDragged()) {
            modeButton.savePosition();
        }
        if (consumed) {
            event.setCanceled(true);
        }
    }
}
