/*
 * Runnable checks for the drag-panel geometry in PanelGeometry, run together with SelfCheck. main
 * gathers the SelfCheck.run() failures first. It then appends a message for every geometry case
 * whose result differs from the expected value, prints PASS or the list, and exits with status 1
 * on failure.
 */
package com.github.dalvitor.client;

import com.github.dalvitor.solver.SelfCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 浮窗几何计算的可运行自检。
 *
 * <p>跟 {@link SelfCheck} 一个风格——零依赖、{@code main()} 直跑，
 * 失败列表打印后 {@code System.exit(1)}。专门验证拖动那一类小 bug：
 * 拖动阈值、吸附屏内、命中测试用包围盒。
 */
public final class FloatingPanelCheck {
    private FloatingPanelCheck() {
    }

    public static void main(String[] args) {
        List<String> failures = new ArrayList<>();
        // Both suites feed one list, so a SelfCheck failure alone also fails this run.
        failures.addAll(SelfCheck.run());
        checkGeometry(failures);
        if (failures.isEmpty()) {
            System.out.println("[FloatingPanelCheck] PASS — all checks green");
        } else {
            System.out.println("[FloatingPanelCheck] FAIL — " + failures.size() + " problem(s):");
            for (String f : failures) System.out.println("  - " + f);
            System.exit(1);
        }
    }

    private static void checkGeometry(List<String> failures) {
        // 拖动阈值：3px 及以下不算拖、超过 3px 才算拖
        expect(failures, "PanelGeometry.threshold.below", false,
                PanelGeometry.exceededDragThreshold(2.0, 0.0));
        expect(failures, "PanelGeometry.threshold.exact", false,
                PanelGeometry.exceededDragThreshold(3.0, 0.0));
        expect(failures, "PanelGeometry.threshold.above", true,
                PanelGeometry.exceededDragThreshold(4.0, 0.0));
        // (3, 3) must count even though neither axis alone passes 3, so the threshold cannot be
        // checked per axis; the combined distance is about 4.24.
        expect(failures, "PanelGeometry.threshold.diagonal", true,
                PanelGeometry.exceededDragThreshold(3.0, 3.0));

        // clampToScreen：面板比屏大时吸到 0、放得下时夹到屏内
        expect(failures, "PanelGeometry.clamp.inside", 50, PanelGeometry.clampToScreen(50, 100, 400));
        // The largest allowed position is screen minus panel: 400 - 100 = 300.
        expect(failures, "PanelGeometry.clamp.right", 300, PanelGeometry.clampToScreen(999, 100, 400));
        expect(failures, "PanelGeometry.clamp.left", 0, PanelGeometry.clampToScreen(-50, 100, 400));
        // A 500-wide panel on a 400-wide screen has no position that fits, so 0 is expected.
        expect(failures, "PanelGeometry.clamp.tooWide", 0, PanelGeometry.clampToScreen(50, 500, 400));

        // hitTest：包围盒用 [x, x+w) 半开区间
        expect(failures, "PanelGeometry.hit.inside", true, PanelGeometry.hitTest(10, 10, 100, 50, 50.0, 30.0));
        // With x 10 and width 100, the box covers 10 up to but not including 110.
        expect(failures, "PanelGeometry.hit.rightEdge", false, PanelGeometry.hitTest(10, 10, 100, 50, 110.0, 30.0));
        expect(failures, "PanelGeometry.hit.outside", false, PanelGeometry.hitTest(10, 10, 100, 50, 5.0, 30.0));
        // A zero-size box must not hit, even at its own corner.
        expect(failures, "PanelGeometry.hit.zeroSize", false, PanelGeometry.hitTest(10, 10, 0, 0, 10.0, 10.0));

        // draggedPosition：鼠标减抓取偏移，再夹到屏内
        int[] pos = PanelGeometry.draggedPosition(150.0, 130.0, 10.0, 10.0, 100, 50, 400, 300);
        // Mouse (150, 130) minus the grab offset (10, 10) gives (140, 120), both within the limits
        // of 300 and 250.
        expect(failures, "PanelGeometry.drag.x", 140, pos[0]);
        expect(failures, "PanelGeometry.drag.y", 120, pos[1]);

        // 拖到屏幕边缘之外 —— 钳回最大合法位置
        int[] out = PanelGeometry.draggedPosition(9999.0, 9999.0, 10.0, 10.0, 100, 50, 400, 300);
        // The limits are 400 - 100 = 300 and 300 - 50 = 250.
        expect(failures, "PanelGeometry.drag.clampX", 300, out[0]);
        expect(failures, "PanelGeometry.drag.clampY", 250, out[1]);

        // 拖到屏幕左上角之外 —— 钳到 0
        int[] neg = PanelGeometry.draggedPosition(-9999.0, -9999.0, 10.0, 10.0, 100, 50, 400, 300);
        expect(failures, "PanelGeometry.drag.clampNegX", 0, neg[0]);
        expect(failures, "PanelGeometry.drag.clampNegY", 0, neg[1]);
    }

    /**
     * Objects.equals compares the boxed values by value and tolerates null, so an expected Integer
     * 300 matches an int result of 300 once it is boxed.
     */
    private static <T> void expect(List<String> failures, String name, T expected, T actual) {
        if (!Objects.equals(expected, actual)) {
            failures.add(name + ": 期望 " + expected + "，实际 " + actual);
        }
    }
}
