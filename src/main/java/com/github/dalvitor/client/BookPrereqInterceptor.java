/*
 * Hooks mouse presses on the research browser: a left click that lands on a locked node is
 * cancelled and replaced by a screen listing that node's missing prerequisites. The hit test and
 * report building are both delegated to BookPrereqBridge. When either returns empty, the event
 * passes through untouched.
 */
package com.github.dalvitor.client;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;

import tc4revival.research.ResearchBrowser;

/**
 * 在 ResearchBrowserScreen 接到鼠标左键点击时拦截 LOCKED 节点，改为打开
 * {@link PrereqInfoScreen} 显示缺失的前置条件。
 */
public final class BookPrereqInterceptor {

    private BookPrereqInterceptor() {}

    /**
     * 只有在研究浏览界面上左键命中 LOCKED 节点且报告可用时才取消事件并切换界面；
     * 其它情况放行。
     */
    public static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        Screen screen = event.getScreen();
        if (!BookPrereqBridge.isBrowserScreen(screen)) return;
        if (event.getButton() != 0) return; // 只拦截左键

        Optional<ResearchBrowser.Node> hit =
                BookPrereqBridge.hitLockedNode(screen, event.getMouseX(), event.getMouseY());
        if (hit.isEmpty()) return;
        ResearchBrowser.Node node = hit.get();
        String key = node.research().key();

        Optional<BookPrereqBridge.Report> report = BookPrereqBridge.buildReport(screen, key);
        if (report.isEmpty()) return; // 报告不可用 → 放行原有处理

        // The event is cancelled only after the report exists, so a failed lookup never swallows
        // the browser's own click.
        event.setCanceled(true);
        // 切换界面前标记浏览界面正在转移。
        BookPrereqReflectionSupport.markBrowserTransferring(screen);
        // The new screen receives the browser screen together with the built report.
        Minecraft.m_91087_().m_91152_(new PrereqInfoScreen(screen, report.get()));
    }
}
