/*
 * Asserts, over every solve mode and the shared palette constants, that each mode's accent color
 * is visible, opaque, distinct from every other mode's and unequal to the generic hover colors.
 * run calls three checks that append to one failure list; main prints it and exits with status 1
 * when it is non-empty. Colors are ints whose alpha is read through ModernShapes.alphaOf.
 */
package com.github.dalvitor.client;

import com.github.dalvitor.config.SolveMode;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动化验证每个档位的颜色区分是否足够明显。
 * <p>
 * 一组纯函数断言，可通过 {@link #run} 调用，也支持单独运行 {@link #main}。
 * <p>
 * 验收的 3 项：
 * <ul>
 *   <li>每个档位都有独立的「主题色」且互不相同</li>
 *   <li>没有任何档位复用了通用「悬停高亮色」{@code BTN_HOVER} /
 *       {@code BTN_EDGE_HOVER} ——保证悬停时也能直观看出颜色</li>
 *   <li>档位主题色 alpha 通道为不透明（{@code 0xFF}），不被透明度削弱</li>
 * </ul>
 * <p>
 * 单独运行时遇不满足条件会打印并以退出码 1 结束。
 */
public final class ModeColorCheck {

    /**
     * Only static checks; no instances.
     */
    private ModeColorCheck() {}

    /** 单独运行入口：脚本写法 {@code java -cp ... com.github.dalvitor.client.ModeColorCheck}。 */
    public static void main(String[] args) {
        // A non-empty list ends the process with status 1; a pass returns normally.
        List<String> failures = run();
        if (failures.isEmpty()) {
            System.out.println("[ModeColorCheck] PASS - all checks green");
        } else {
            System.out.println("[ModeColorCheck] FAIL - " + failures.size() + " problem(s):");
            for (String f : failures) System.out.println("  - " + f);
            System.exit(1);
        }
    }

    /** @return 不满足项（空列表 = 全部通过） */
    public static List<String> run() {
        List<String> failures = new ArrayList<>();
        checkEveryModeHasDistinctColor(failures);
        checkNoModeUsesLegacyVioletHover(failures);
        checkThemeColorsAreOpaque(failures);
        return failures;
    }

    // ----------------------------------------------------------------- //

    private static void checkEveryModeHasDistinctColor(List<String> failures) {
        for (SolveMode mode : SolveMode.values()) {
            int c = ModeColors.of(mode);
            // The else-if means a zero color gets only one message here, though the opacity check
            // below can report it again.
            if (c == 0) {
                failures.add("档位 " + mode.id() + " 的主题色是 0（纯黑透明）");
            } else if (ModernShapes.alphaOf(c) == 0) {
                failures.add("档位 " + mode.id() + " 的主题色 alpha=0（完全不可见）");
            }
        }

        // 两两不能相同：相同时悬停高亮会分不清是哪个档位
        SolveMode[] modes = SolveMode.values();
        // Each pair is compared once with i < j; for n modes that is n(n-1)/2 tests, e.g. 4 modes
        // give 6, and three modes sharing one color give three messages.
        for (int i = 0; i < modes.length; i++) {
            for (int j = i + 1; j < modes.length; j++) {
                if (ModeColors.of(modes[i]) == ModeColors.of(modes[j])) {
                    failures.add("档位 " + modes[i].id() + " 与 " + modes[j].id()
                        + " 主题色相同（" + ModeColors.of(modes[i])
                        + "）—— 悬停高亮会分不清是哪个档位");
                }
            }
        }
    }

    private static void checkNoModeUsesLegacyVioletHover(List<String> failures) {
        // 档位主题色不得与通用的紫色悬停色 BTN_HOVER/BTN_EDGE_HOVER 相同
        final int legacyHover = ModernPalette.BTN_HOVER;   // 紫底
        // Exact int equality only; a color differing by one bit from a hover color passes.
        final int legacyEdgeHover = ModernPalette.BTN_EDGE_HOVER; // 紫描边
        for (SolveMode mode : SolveMode.values()) {
            int accent = ModeColors.of(mode);
            if (accent == legacyHover) {
                failures.add("档位 " + mode.id() + " 的主题色等于通用悬停色 BTN_HOVER（"
                    + legacyHover + "）—— 悬停时看不出是主题色");
            }
            // Independent of the test above, so a mode equal to both hover colors gets two
            // messages.
            if (accent == legacyEdgeHover) {
                failures.add("档位 " + mode.id() + " 的主题色等于通用悬停描边 BTN_EDGE_HOVER（"
                    + legacyEdgeHover + "）—— 悬停时看不出是主题色");
            }
        }
    }

    private static void checkThemeColorsAreOpaque(List<String> failures) {
        for (SolveMode mode : SolveMode.values()) {
            int accent = ModeColors.of(mode);
            int alpha = ModernShapes.alphaOf(accent);
            // Exactly 0xFF is required; alpha 0xFE fails, and a zero-alpha color already reported
            // by the first check is reported here again.
            if (alpha != 0xFF) {
                failures.add("档位 " + mode.id() + " 的主题色 alpha=" + alpha
                    + "（应为 255） —— 满色描边会发灰");
            }
        }
    }
}
