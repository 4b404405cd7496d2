/*
 * Wires up the client side. register() sets up KeyHandler, syncs the current solve mode from the
 * client config, and adds Forge-bus listeners for key, mouse and screen-render events. Those
 * listeners drive the solve preview, advice card, trace replay, hex labels and the research-book
 * prerequisite overlay. Key mappings are registered on the mod bus instead, so onModBus must be
 * given the mod event bus for them to register. On logout, the client GateState mirror is reset.
 */
package com.github.dalvitor;

import com.github.dalvitor.client.BookPrereqInterceptor;
import com.github.dalvitor.client.BookPrereqRenderOverlay;
import com.github.dalvitor.client.ClientConfig;
import com.github.dalvitor.client.GateState;
import com.github.dalvitor.client.KeyHandler;
import com.github.dalvitor.client.SolveAdviceOverlay;
import com.github.dalvitor.client.SolvePreviewOverlay;
import com.github.dalvitor.client.SolveTraceReplay;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * 客户端注册：把客户端事件 hook 与按键注册接到事件总线。
 */
public final class ClientHooks {

    private ClientHooks() {}

    /** 注册客户端事件 hook（FORGE 总线；RegisterKeyMappingsEvent 走 MOD 总线，见 {@link #onModBus}）。 */
    public static void register() {
        // KeyHandler.register and the mode sync both run before any listener below is added, so no
        // handler fires before the mode is set.
        KeyHandler.register();
        // 用客户端配置中的档位同步当前档位。
        DalviTorResearch.setModeId(ClientConfig.mode().id());
        // Several screen-render listeners share one event type. With equal priority they run in
        // the order added here, so KeyHandler's render runs before the overlays and the book
        // overlay runs last.
        MinecraftForge.EVENT_BUS.addListener(KeyHandler::onKeyPressed);
        MinecraftForge.EVENT_BUS.addListener(KeyHandler::onCharTyped);
        MinecraftForge.EVENT_BUS.addListener(KeyHandler::onScreenRender);
        MinecraftForge.EVENT_BUS.addListener(KeyHandler::onMousePress);
        MinecraftForge.EVENT_BUS.addListener(KeyHandler::onMouseDrag);
        MinecraftForge.EVENT_BUS.addListener(KeyHandler::onMouseRelease);
        // 解算预览/建议叠加层：同一事件按订阅顺序，预览先渲、建议后渲。
        MinecraftForge.EVENT_BUS.addListener(SolvePreviewOverlay::onScreenRender);
        MinecraftForge.EVENT_BUS.addListener(SolveAdviceOverlay::onScreenRender);
        MinecraftForge.EVENT_BUS.addListener(KeyHandler::onPreviewToggle);
        // 解算轨迹回放：渲染与开关键。
        MinecraftForge.EVENT_BUS.addListener(SolveTraceReplay::onScreenRender);
        MinecraftForge.EVENT_BUS.addListener(KeyHandler::onTraceToggle);
        // 轨迹回放面板的鼠标按下/拖动/松开。
        MinecraftForge.EVENT_BUS.addListener(SolveTraceReplay::onMouseButtonPressed);
        MinecraftForge.EVENT_BUS.addListener(SolveTraceReplay::onMouseDragged);
        MinecraftForge.EVENT_BUS.addListener(SolveTraceReplay::onMouseButtonReleased);
        MinecraftForge.EVENT_BUS.addListener(KeyHandler::onHexLabelToggle);
        // 研究书：点击锁定研究弹出前置信息界面，并高亮跳转目标。
        MinecraftForge.EVENT_BUS.addListener(BookPrereqInterceptor::onMousePressed);
        MinecraftForge.EVENT_BUS.addListener(BookPrereqRenderOverlay::onScreenRender);
        // 退出登录时复位本地阶段状态镜像。
        MinecraftForge.EVENT_BUS.addListener(ClientHooks::onClientLogout);
    }

    /** 客户端退出登录 -&gt; 复位阶段状态镜像（{@link GateState#reset}）。 */
    private static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        GateState.reset();
    }

    /** 在 MOD 总线注册 RegisterKeyMappingsEvent 监听。 */
    public static void onModBus(IEventBus modBus) {
        // Must be given the mod event bus, because RegisterKeyMappingsEvent is posted there and
        // not on the Forge bus.
        modBus.addListener(ClientHooks::onRegisterKeyMappings);
    }

    /** MOD 总线 RegisterKeyMappingsEvent：转交 KeyHandler 注册按键映射。 */
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        KeyHandler.onRegisterKeyMappings(event);
    }
}
